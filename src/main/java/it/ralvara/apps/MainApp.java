/*
 * Sets up process-wide state when the app starts. It fills a static map from bracketed emoticon
 * tokens to ready-to-draw drawables and keeps a static reference to itself. It also configures the
 * shared ImageLoader with a memory cache and a disk cache, plus two display-option sets that
 * activities pass to displayImage. registerGcm is a separate static entry point that loads the GCM
 * registration id into Utils.DEVICE_ID. It then either starts GCM registration or, when the id
 * exists but the app server has not confirmed it, registers with the server on a background task
 * that onDestroy can cancel.
 */
package it.ralvara.apps;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import it.ralvara.apps.gcm.ServerUtilities;
import it.ralvara.apps.utils.Utils;

import java.io.File;
import java.util.LinkedHashMap;

public class MainApp extends  Application {

	/**
	 * Assigned in onCreate, so it is null for any code that reads it before the application object
	 * is created.
	 */
	public static Application app;
	/**
	 * Built once in onCreate; null until then, so images must not be requested with it earlier.
	 */
	public static DisplayImageOptions small_image;
	/**
	 * Same settings as small_image at present; ProductActivity passes this one when it shows the
	 * product picture.
	 */
	public static DisplayImageOptions big_image;
	/**
	 * Maps tokens such as "[smile]" to drawables whose bounds are already set. LinkedHashMap keeps
	 * insertion order, so iteration follows the order of the puts in loadEmos.
	 */
	public static LinkedHashMap<String, Drawable> emos = new LinkedHashMap<String, Drawable>();

	public static Application getApp() {
		return app;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// loadEmos reads resources through this instance, so it does not depend on the static app
		// field assigned just after.
		loadEmos();
		
		app = this;
		
		
		//initialize image loader
		File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
		// Memory cache is an LRU capped at 2 * 1024 * 1024 = 2,097,152 bytes, with decoding
		// bounded to 480x800 and one size per image kept. Disk cache is 50 * 1024 * 1024 =
		// 52,428,800 bytes under the app cache directory, with file names from hash codes. Three
		// download threads below normal priority take tasks in FIFO order.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.memoryCacheExtraOptions(480, 800).threadPoolSize(3)
		.threadPriority(Thread.NORM_PRIORITY - 1)
		.tasksProcessingOrder(QueueProcessingType.FIFO)
		.denyCacheImageMultipleSizesInMemory()
		.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
		.memoryCacheSize(2 * 1024 * 1024).discCache(new TotalSizeLimitedDiscCache(cacheDir, 50 * 1024 * 1024))
		.discCacheSize(50 * 1024 * 1024).discCacheFileCount(100)
		.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
		.imageDownloader(new BaseImageDownloader(getApplicationContext()))
		.defaultDisplayImageOptions(DisplayImageOptions.createSimple()).build();
		
		
		// The singleton must be initialised before any displayImage call; doing it here puts it
		// ahead of every activity.
		ImageLoader.getInstance().init(config);
		
		// resetViewBeforeLoading clears the target view first, so a reused view does not show the
		// previous image while the new one loads; results are cached both in memory and on disk.
		small_image  = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.cacheInMemory()
		.cacheOnDisc()
		.displayer(new SimpleBitmapDisplayer())
		.build();
		
		big_image  = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.cacheInMemory()
		.cacheOnDisc()
		.displayer(new SimpleBitmapDisplayer())
		.build();


		
	}
	
	/**
	 * Holds the in-flight server registration so onDestroy can cancel it; onPostExecute resets it
	 * to null once the task finishes.
	 */
	private static  AsyncTask mRegisterTask;
	public static void registerGcm(final Context context) {
		// These checks come first so an unsupported device or an incomplete manifest stops
		// registration before any id is read.
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
    	
    	// Stored globally and compared with the empty string below: empty means this device has no
    	// GCM registration yet.
    	Utils.DEVICE_ID = GCMRegistrar.getRegistrationId(context);
    	Utils.log("regId loaded");
        if (Utils.DEVICE_ID.equals("")) {
            // Not registered yet: register the device with GCM.
        	Utils.log("register the app");
            // Registration is asynchronous and the new id is not returned here, so Utils.DEVICE_ID
            // is still empty when this method returns.
            GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
        } else {
            // Device is already registered on GCM, check server.
        	Utils.log("already registered, check server");
            // The id exists locally; this flag decides whether the app server also has it.
            if (GCMRegistrar.isRegisteredOnServer(context)) {
                // Skips registration.
            	Utils.log("already registered");
            	Utils.log("gia regiatrato al gcm\n");
            } else {
                // Try to register again, but not on the UI thread.
                // The task is cancelled in onDestroy(), hence the use
                // of AsyncTask instead of a raw thread.
            	Utils.log("try to register again");
                // The server call is network work, so it runs off the UI thread and reads
                // Utils.DEVICE_ID and the captured context when it runs.
                mRegisterTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        boolean registered =
                                ServerUtilities.register(context, Utils.DEVICE_ID);
                        // Registration with the app server failed, so
                        // unregister the device from GCM too.
                        if (!registered) {
                        	Utils.log("failed to register with server, so unregister with google too");
                            // Dropping the GCM registration keeps GCM and the app server from
                            // disagreeing about this device.
                            GCMRegistrar.unregister(context);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Runs on the main thread after a normal finish; clearing the field tells
                        // onDestroy there is nothing left to cancel. A cancelled task skips this
                        // callback.
                        mRegisterTask = null;
                    }

                };
                Utils.execute(mRegisterTask);
            }
        }
	}
	
    @Override
    public void onTerminate() {
        super.onTerminate();
    }
    
    
    /**
     * Application has no onDestroy lifecycle callback, so this runs only when other code calls it.
     * It interrupts a pending server registration, then lets GCMRegistrar release what it holds
     * for this context.
     */
    public void onDestroy() {
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        GCMRegistrar.onDestroy(getApplicationContext());
    	Utils.log("onDestroy");
    }
	
	/**
	 * Each put loads one drawable with bounds set. A repeated key would replace the earlier
	 * drawable but keep its original position. Keys are taken literally, spelling included, so
	 * changing one changes which token maps to that drawable.
	 */
	public void loadEmos() {
		emos.put("[angry]",  getDrawableEmo(R.drawable.emo_angry));
		emos.put("[balloon]",  getDrawableEmo(R.drawable.emo_balloon));
		emos.put("[big_grin]",  getDrawableEmo(R.drawable.emo_big_grin));
		emos.put("[bomb]",  getDrawableEmo(R.drawable.emo_bomb));
		emos.put("[broken_heart]",  getDrawableEmo(R.drawable.emo_broken_heart));
		emos.put("[cake]",  getDrawableEmo(R.drawable.emo_cake));
		emos.put("[cat]",  getDrawableEmo(R.drawable.emo_cat));
		emos.put("[clock]",  getDrawableEmo(R.drawable.emo_clock));
		emos.put("[clown]",  getDrawableEmo(R.drawable.emo_clown));
		emos.put("[cold]",  getDrawableEmo(R.drawable.emo_cold));
		emos.put("[confused]",  getDrawableEmo(R.drawable.emo_confused));
		emos.put("[cool]",  getDrawableEmo(R.drawable.emo_cool));
		emos.put("[crying]",  getDrawableEmo(R.drawable.emo_crying));
		emos.put("[crying2]",  getDrawableEmo(R.drawable.emo_crying2));
		emos.put("[dead]",  getDrawableEmo(R.drawable.emo_dead));
		emos.put("[devil]",  getDrawableEmo(R.drawable.emo_devil));
		emos.put("[dizzy]",  getDrawableEmo(R.drawable.emo_dizzy));
		emos.put("[dog]",  getDrawableEmo(R.drawable.emo_dog));
		emos.put("[dont_tell_anyone]",  getDrawableEmo(R.drawable.emo_dont_tell_anyone));
		emos.put("[drinks]",  getDrawableEmo(R.drawable.emo_drinks));
		emos.put("[drooling]",  getDrawableEmo(R.drawable.emo_drooling));
		emos.put("[flower]",  getDrawableEmo(R.drawable.emo_flower));
		emos.put("[ghost]",  getDrawableEmo(R.drawable.emo_ghost));
		emos.put("[gift]",  getDrawableEmo(R.drawable.emo_gift));
		emos.put("[girl]",  getDrawableEmo(R.drawable.emo_girl));
		emos.put("[goodbye]",  getDrawableEmo(R.drawable.emo_goodbye));
		emos.put("[heart]",  getDrawableEmo(R.drawable.emo_heart));
		emos.put("[hug]",  getDrawableEmo(R.drawable.emo_hug));
		emos.put("[kiss]",  getDrawableEmo(R.drawable.emo_kiss));
		emos.put("[laughing]",  getDrawableEmo(R.drawable.emo_laughing));
		emos.put("[ligthbulb]",  getDrawableEmo(R.drawable.emo_ligthbulb));
		emos.put("[loser]",  getDrawableEmo(R.drawable.emo_loser));
		emos.put("[love]",  getDrawableEmo(R.drawable.emo_love));
		emos.put("[mail]",  getDrawableEmo(R.drawable.emo_mail));
		emos.put("[music]",  getDrawableEmo(R.drawable.emo_music));
		emos.put("[nerd]",  getDrawableEmo(R.drawable.emo_nerd));
		emos.put("[night]",  getDrawableEmo(R.drawable.emo_night));
		emos.put("[ninja]",  getDrawableEmo(R.drawable.emo_ninja));
		emos.put("[not_talking]",  getDrawableEmo(R.drawable.emo_not_talking));
		emos.put("[on_the_phone]",  getDrawableEmo(R.drawable.emo_on_the_phone));
		emos.put("[party]",  getDrawableEmo(R.drawable.emo_party));
		emos.put("[pig]",  getDrawableEmo(R.drawable.emo_pig));
		emos.put("[poo]",  getDrawableEmo(R.drawable.emo_poo));
		emos.put("[rainbow]",  getDrawableEmo(R.drawable.emo_rainbow));
		emos.put("[rainning]",  getDrawableEmo(R.drawable.emo_rainning));
		emos.put("[sacred]",  getDrawableEmo(R.drawable.emo_sacred));
		emos.put("[sad]",  getDrawableEmo(R.drawable.emo_sad));
		emos.put("[scared]",  getDrawableEmo(R.drawable.emo_scared));
		emos.put("[sick]",  getDrawableEmo(R.drawable.emo_sick));
		emos.put("[sick2]",  getDrawableEmo(R.drawable.emo_sick2));
		emos.put("[silly]",  getDrawableEmo(R.drawable.emo_silly));
		emos.put("[sleeping]",  getDrawableEmo(R.drawable.emo_sleeping));
		emos.put("[sleeping2]",  getDrawableEmo(R.drawable.emo_sleeping2));
		emos.put("[sleepy]",  getDrawableEmo(R.drawable.emo_sleepy));
		emos.put("[sleepy2]",  getDrawableEmo(R.drawable.emo_sleepy2));
		emos.put("[smile]",  getDrawableEmo(R.drawable.emo_smile));
		emos.put("[smoking]",  getDrawableEmo(R.drawable.emo_smoking));
		emos.put("[smug]",  getDrawableEmo(R.drawable.emo_smug));
		emos.put("[stars]",  getDrawableEmo(R.drawable.emo_stars));
		emos.put("[straight_face]",  getDrawableEmo(R.drawable.emo_straight_face));
		emos.put("[sun]",  getDrawableEmo(R.drawable.emo_sun));
		emos.put("[sweating]",  getDrawableEmo(R.drawable.emo_sweating));
		emos.put("[thinking]",  getDrawableEmo(R.drawable.emo_thinking));
		emos.put("[tongue]",  getDrawableEmo(R.drawable.emo_tongue));
		emos.put("[vomit]",  getDrawableEmo(R.drawable.emo_vomit));
		emos.put("[wave]", getDrawableEmo(R.drawable.emo_wave));
		emos.put("[whew]",  getDrawableEmo(R.drawable.emo_whew));
		emos.put("[win]",  getDrawableEmo(R.drawable.emo_win));
		emos.put("[winking]",  getDrawableEmo(R.drawable.emo_winking));
		emos.put("[yawn]",  getDrawableEmo(R.drawable.emo_yawn));
		emos.put("[yawn2]", getDrawableEmo(R.drawable.emo_yawn2));
		emos.put("[zombie]",  getDrawableEmo(R.drawable.emo_zombie));
	}
	
	/**
	 * A freshly loaded Drawable has empty bounds and draws nothing when placed on its own. Setting
	 * the bounds to the intrinsic size, for example (0, 0, 32, 32) for a 32-pixel icon, gives it
	 * its natural size.
	 */
	private Drawable getDrawableEmo(int res) {
		
		Drawable iconDrawable = getResources().getDrawable(res);
		iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
		return iconDrawable;
	}

}
