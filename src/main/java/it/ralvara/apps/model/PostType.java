/*
 * The three kinds of post: STATO, IMMAGINE and LINK.
 */
package it.ralvara.apps.model;

public enum PostType {
	STATO, IMMAGINE, LINK
}
