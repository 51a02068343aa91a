/*
 * An ORMLite entity with only a database-generated integer id.
 */
package it.ralvara.apps.model;

import com.j256.ormlite.field.DatabaseField;

public class FeedElement {

	@DatabaseField(generatedId = true)
	private int id;
}
