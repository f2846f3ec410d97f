package com.selsator.webserviceapi;

import android.content.Context;
import android.content.res.AssetManager;

import com.selsator.nativeengine.LA_NativeEngineConversion;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Wraps one native player/controller pair; every call into the native core goes through mMutex, a
 * fair single-permit semaphore, so only one thread touches the core at a time.
 */
public class LivingActorAPI {
	
	/**
	 * Stays -1 until LoadInFrame succeeds; methods called before that pass -1 to the native layer.
	 */
	private int mPlayerId = -1;
    private int mControllerId = -1;
    private Timer mTimer = null;
    private boolean mIsPlayingIdle = false;
    private boolean mIsPlayingSequence = false;
    private String mTrackerName = "UA-0000000-0";
    private Tracker mTracker = null;
    /**
     * Fair semaphore used as a non-reentrant lock: a method holding it must not call another
     * public method that also acquires it, or the thread blocks on itself.
     */
    private Semaphore mMutex = new Semaphore(1, true);
    private Context mAppContext;
    
    /** 
	 * Main Constructor of the class
	 * @param appContext :  main context of the application using the class (similar to ViewController of iOs)
	 * @param licenseFile pathname of the license file (relative to assets directory)
	 */
    public LivingActorAPI(Context appContext, String licenseFile) throws LivingActorException {
    	mAppContext = appContext;

    	// prevent multiple access to the c++ core (which is not thread-safe)
		try {
			mMutex.acquire();
			// Falls back to the asset-relative name if copying the license to internal storage
			// fails, since the IOException below is swallowed.
			String localLicenseFile = licenseFile;
			try {
				try {
					/** open the input file with the java APIs */
					InputStream inputStream =  mAppContext.getAssets().open(licenseFile);
					// available() is taken as the whole asset size and a single read() fills the
					// buffer; a short read would leave trailing zero bytes in the copy.
					int size = inputStream.available();
		
					/** put data into the buffer */
					byte[] bytes = new byte[size];
					inputStream.read(bytes, 0, bytes.length);
					inputStream.close();
		
					/** write content into a temp file (needed to call the c++ functions) */
		    		FileOutputStream out = mAppContext.openFileOutput("license_temp.txt", Context.MODE_PRIVATE);
		    		out.write(bytes);
		    		out.close();
					// The native check needs a real filesystem path, which an asset stream cannot
					// give, hence the private temp copy.
					localLicenseFile = mAppContext.getFileStreamPath("license_temp.txt").getAbsolutePath();

				} catch (IOException e) {
				}
		    	// Any LivingActorException from the license check leaves the constructor through
		    	// the finally, so the temp file is not deleted and the tracker is not set.
		    	LA_NativeEngineConversion.CheckLicenseValidity(localLicenseFile, mAppContext.getPackageName(), "Selsator", "LAAndroidAPI", "1");

				// initialize google analytics
				try {
					GoogleAnalytics analytics = GoogleAnalytics.getInstance(mAppContext);
					// Analytics hits are dispatched every 60 seconds; failure here is only logged
					// so the API still works without a tracker.
					analytics.setLocalDispatchPeriod(60);
					mTracker = analytics.newTracker(mTrackerName);
				} catch (Exception e) {
					e.printStackTrace();
				}

	    		// Temp license copy is removed once the native check has read it.
	    		mAppContext.deleteFile("license_temp.txt");
			}
			finally
			{
				mMutex.release();
			}
		} catch (InterruptedException ie) {
			// If interrupted while waiting for the lock, the constructor returns normally without
			// having checked the license.
			ie.printStackTrace();
		}

    }	
	
	// Path of the directory where downloaded avatars are saved on the device
	public static final String sAvatarsDirectory = "LivingActorAvatars";

        /**
	 * Load an avatar in the view
	 * @param bgPicture  path to the background picture
	 * @param avatarPath  directory where the avatar has been unzipped, or its data.txt.json file
	 * @param enableTouchEvents  whether the avatar reacts to touch events
         *
         * @return true if the avatar was loaded, false otherwise
	 */
	public boolean LoadInFrame(String bgPicture, String avatarPath, boolean enableTouchEvents) throws LivingActorException {
		try {
			mMutex.acquire();
			try {
				/** check avatarPath 
                    -> if unzipped  "<app>/com/men" then append '/data.txt.json'
                    -> else, keep "<app>/com/men/data.txt.json"
                    -> use another name for directory in memory
                */
                String avatarDirectory = avatarPath;
    
                // A path already naming data.txt.json is split into its parent directory;
                // otherwise the path is taken as the directory and the file name appended.
                // Example: "a/men" gives directory "a/men" and file "a/men/data.txt.json".
                if (avatarPath.contains("data.txt.json") == true) {
                    avatarDirectory = new File(avatarPath).getParent();
                } else {
                    avatarPath += "/data.txt.json";
                }
    
                
				/** get context (needed for assets) */
				
				AssetManager assetManager = mAppContext.getAssets();
				
				/** load avatar in view frame */
				if(assetManager != null)
				{
					/* init controller for event management */
					mControllerId = LA_NativeEngineConversion.InitController(assetManager, avatarPath, avatarDirectory, enableTouchEvents);
	                		
					/* init player */
					mPlayerId = LA_NativeEngineConversion.InitPlayer(mControllerId);
					
					/* change background */
					doChangeBgPicture(bgPicture, false, false);
					
					/* avatar is now ready to play */
					LA_NativeEngineConversion.SetEnabledToPlay(mPlayerId, true);
					// Enables playback and then stops at once, so the avatar starts loaded but
					// idle.
					LA_NativeEngineConversion.Stop(mPlayerId);
					
					// log for google analytics
					LogAction(mAppContext.getPackageName(), "Avatar loading", avatarPath, 1);
					// The only path that returns true; a null AssetManager falls through and
					// returns false.
					return true;
				}
			} finally {
				mMutex.release();
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			return false;
		}
		
        // Reached when getAssets() returned null.
        return false;
	}
	
	/**
	 * release all the data allocated
	 */
	public void Release()	{
		try {
			// Exceptions from the native release are only logged, so callers cannot tell whether
			// it worked.
			LA_NativeEngineConversion.Release(mControllerId, mPlayerId);
		} catch (LivingActorException e) {
			e.printStackTrace();
		}
	}
	
        /**
	 * Set the avatar position on the screen
	 * @param x  the new X coordinate
	 * @param y  the new Y coordinate
	 */
	public void SetAvatarPosition(float x, float y) throws LivingActorException {
		try {
		    mMutex.acquire();
		    try {
		        LA_NativeEngineConversion.SetAvatarPosition(mPlayerId, x, y);
		    }
		    finally {
		        mMutex.release();
		    }
	    } catch (InterruptedException ie) {
	        ie.printStackTrace();
	    }
	}

    // Resize Avatar
        
    public void resizeAvatar(float width, float height) throws LivingActorException {
        try {
            mMutex.acquire();
            try {
                LA_NativeEngineConversion.ResizeAvatar(mPlayerId, width, height);
            }
            finally {
                mMutex.release();
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    	/**
	 * Play the given sequence from the timeOffset given (in second)
	 * @param sequenceId	the id of the sequence to play
	 * @param timeOffset	the time offset to start
	 * @return	true if the sequence plays properly, false otherwise
	 */
	public boolean PlaySequence(int sequenceId, float timeOffset) throws LivingActorException {
		try {
			mMutex.acquire();
			try {
				// Both flags are set before the native call, so they stay set even if that call
				// fails or throws.
				mIsPlayingIdle = false;
				mIsPlayingSequence = true;
	            return LA_NativeEngineConversion.PlaySequence(mPlayerId, sequenceId, timeOffset);
			}
			finally {
				mMutex.release();
			}
		} catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		return false;
	}
	
	public boolean PlayAnimation(String animName) throws LivingActorException
	{
		try {
			mMutex.acquire();
			try {
				return LA_NativeEngineConversion.PlayAnimation(mPlayerId, animName);
			}
			finally
			{
				mMutex.release();
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Private overload with frame, lips count and speaking flag; it takes the lock itself, so
	 * callers must not already hold it.
	 */
	private boolean PlayAnimation(String animName, int frameNb, int lipsNb, boolean speaking) throws LivingActorException {
		try {
			mMutex.acquire();
			try {
				return LA_NativeEngineConversion.PlayAnimation(mPlayerId, animName, frameNb, lipsNb, speaking);
			}
			finally	{
				mMutex.release();
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		return false;		
	}
	
	public boolean DeleteSequence(int sequenceId) {
		try {
			mMutex.acquire();	
			try {
				// Native errors are logged and reported as false instead of being propagated.
				return LA_NativeEngineConversion.DeleteSequence(mControllerId, sequenceId);
			} catch (LivingActorException e) {
				e.printStackTrace();
			} finally {
				mMutex.release();
			}
		} catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		return false;
	}
	
	/**
	 * stop the avatar
	 * @return	true if it stops properly, false otherwise
	 */
	public boolean Stop() throws LivingActorException {
		try {
			mMutex.acquire();
			try {
				try {
					return LA_NativeEngineConversion.Stop(mPlayerId);
				} catch (LivingActorException e) {
					// indexOf(int) looks for the character whose code is NOT_ENABLED_TO_PLAY (98121)
					// and returns -1 or more, never less than -1, so this test is never true: every
					// LivingActorException from Stop is swallowed and reported as success.
					if (e.toString().indexOf(LivingActorException.NOT_ENABLED_TO_PLAY) < -1) {
						throw e;
					} else {
						return true;
					}
				}
			}
			finally {
				mMutex.release();
			}
		} catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		return false;
	}
	
	/**
	 * pause the avatar
	 * @return	true if it pause properly, false otherwise
	 */
	public boolean Pause() throws LivingActorException {
		try {
			mMutex.acquire();
			try {
				return LA_NativeEngineConversion.Pause(mPlayerId);
			} finally {
				mMutex.release();
			}
		} catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		return false;
	}
	
	/**
	 * resume the avatar
	 * @return	true if it resumes properly, false otherwise
	 */
	public boolean Resume() throws LivingActorException {
		try {
			mMutex.acquire();
			try {
				return LA_NativeEngineConversion.Resume(mPlayerId);
			} finally {
				mMutex.release();
			}
		} catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		return false;
	}
	
	/**
	 * mute the avatar
	 * @return	true if it mutes properly, false otherwise
	 */
	public boolean Mute() throws LivingActorException {
		try {
			mMutex.acquire();
			try {
				return LA_NativeEngineConversion.Mute(mPlayerId);
			} finally {
				mMutex.release();
			}
		} catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		return false;
	}
	
	/**
	 * unmute the avatar
	 * @return	true if it unmutes properly, false otherwise
	 */
	public boolean Unmute() throws LivingActorException {
		try {
			mMutex.acquire();
			try {
				return LA_NativeEngineConversion.Unmute(mPlayerId);
			} finally {
				mMutex.release();
			}
		} catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		return false;
	}
	
	/**
	 * is the avatar muted
	 * @return	true if it is muted, false otherwise
	 */
	public boolean IsMute() throws LivingActorException {
		// Reads native state without taking the lock.
		return LA_NativeEngineConversion.IsMute(mPlayerId);
	}
	
	/**
	 * is the avatar playing
	 * @return	true if it is playing, false otherwise
	 */
	public boolean IsPlaying() throws LivingActorException {
		return LA_NativeEngineConversion.IsPlaying(mPlayerId);
	}
	
	/**
	 * is the avatar playing idle
	 * @return	true if it is playing idle, false otherwise
	 */
	public boolean IsPlayingIdle() throws LivingActorException {
		// The flag is only meaningful while playing; it is not cleared when playback ends on its
		// own.
		return IsPlaying() && mIsPlayingIdle;
	}
	
	/**
	 * is the avatar playing a sequence
	 * @return	true if it is playing a sequence, false otherwise
	 */
	public boolean IsPlayingSequence() throws LivingActorException {
		return IsPlaying() && mIsPlayingSequence;
	}

	/**
	 * is the avatar paused
	 * @return	true if it is paused, false otherwise
	 */
	public boolean IsPaused() throws LivingActorException {
		return LA_NativeEngineConversion.IsPaused(mPlayerId);
	}
	
	/**
	 * start the idle loop
	 * the idle sequence will be played after a random delay
	 * @return	true if it start properly, false otherwise
	 */
	public boolean StartIdle() {
		// A second call while the loop runs schedules nothing more.
		if (null == mTimer) {
            // First idle fires 2000–3999 ms from now.
            int randomNumber = new Random().nextInt(2000) + 2000;
			
            mTimer = new Timer();
            
            // The task runs on the Timer's own background thread, so idle() and its native calls
            // happen off the caller's thread.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                	try {
						idle();
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
			}, randomNumber);
		}

        // Always true, since mTimer was either already set or just created.
        return mTimer != null;
	}
	
	/**
	 * stop the idle loop
	 * @return	true if it stops properly, false otherwise
	 */
	public boolean StopIdle() {
		// Only drops the reference; the already scheduled task is not cancelled and will still run
		// once. When it does, idle() sees mTimer null, IsIdle() is false, and no new task is
		// scheduled, so the loop ends after at most one more tick.
		mTimer = null;
		return true;
	}
	
	/**
	 * update the idle timer
	 */
	private void updateTimerFireDate() {
		if (mTimer != null) {
			// New delay is 2000–3999 ms plus whatever the current playback still has left, so idle
			// never cuts into a running animation. Example: 2500 + 1200 remaining gives 3700.
			int randomNumber = new Random().nextInt(2000) + 2000;
			int remainingPlayingTime = 0;
			
			try	{
				remainingPlayingTime = GetRemainingPlayingTime();
				randomNumber = randomNumber + remainingPlayingTime;
			} catch (Exception e) {}
			
			// Each reschedule needs a fresh Timer because a cancelled Timer cannot take new tasks;
			// cancel() also ends the old Timer's thread once the current task returns.
			mTimer.cancel();
			mTimer = new Timer();

			mTimer.schedule(new TimerTask() {
	            @Override
	            public void run() {
	            	try {
						idle();
					} catch (Exception e) {
						e.printStackTrace();
					}
	            }
			}, randomNumber);
		}
	}
	
	/**
	 * play the idle animation when nothing else is playing, then reschedule the timer
	 */
	private void idle() throws LivingActorException {
		// Idle plays only when nothing is playing or paused and the loop is still on; the timer is
		// rescheduled in every case while mTimer is set.
		if (!IsPlaying() && !IsPaused()) {
			if (IsIdle()) {
				PlayIdle();
			}
		}
		
		updateTimerFireDate();
	}
	
	/**
	 * Returns 0 if interrupted while waiting for the lock, so the reschedule uses just the random
	 * delay.
	 */
	private int GetRemainingPlayingTime() throws LivingActorException {
		try {
			mMutex.acquire();
			try {
				return LA_NativeEngineConversion.GetRemainingPlayingTime(mPlayerId);
			}
			finally {
				mMutex.release();
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		
		// Same unit as the random delay it is added to in updateTimerFireDate.
		return 0;
	}
	
	/**
	 * Is the idle loop started
	 * @return	true if it is started, false otherwise
	 */
	public boolean IsIdle() {
		// Tied to the timer reference: StopIdle makes this false at once even though a task may
		// still be pending.
		return mTimer != null;
	}
	
	/**
	 * play the idle animation
	 * @return	true if it plays properly, false otherwise
	 */
	private boolean PlayIdle() throws LivingActorException {
		try {
			mMutex.acquire();
			try {
				// Flags are set before the native call, so they stay set even if PlayIdle fails.
				mIsPlayingSequence = false;
				mIsPlayingIdle = true;
				return LA_NativeEngineConversion.PlayIdle(mPlayerId);
			} finally {
				mMutex.release();
			}
		} catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		return false;
	}

    
	/**
     * Will enable or disable the possibility of the avatar to play
     * @param enable	true if the avatar is enabled to play, false otherwise
     */
    public void SetEnabledToPlay(boolean enable) throws LivingActorException {
    	try {
			mMutex.acquire();
			try {
				LA_NativeEngineConversion.SetEnabledToPlay(mPlayerId, enable);	
			}
			finally {
				mMutex.release();
			}
    	}
    	catch(InterruptedException ie) {
			ie.printStackTrace();
    	}
    }
    
    
    public String GetWhiteboardContent(int sequenceId) throws LivingActorException {
    	
    	try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {
				return LA_NativeEngineConversion.GetWhiteboardContent(mControllerId, sequenceId);
			}
			finally {
				mMutex.release();
			}
    		
    	}
    	catch(InterruptedException ie) {
			ie.printStackTrace();
    	}
    	
    	// Empty string means the lock wait was interrupted, not that the native content is empty.
    	return "";
    }
    
    public float GetWhiteboardTimeOffset(int sequenceId) throws LivingActorException {
    		try {
	    		// prevent multiple access to the c++ core (which is not thread-safe)
				mMutex.acquire();
				try {return LA_NativeEngineConversion.GetWhiteboardTimeOffset(mControllerId, sequenceId);}
				finally {
					mMutex.release();
				}
			}
    		catch(InterruptedException ie) {
				ie.printStackTrace();
    		}
    	
    	// Zero also marks an interrupted lock wait.
    	return 0;
    }
    
    public String GetWhiteboardRecall(int sequenceId) throws LivingActorException {
    	try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {return LA_NativeEngineConversion.GetWhiteboardRecall(mControllerId, sequenceId);}
			finally {
				mMutex.release();
			}
		}
		catch(InterruptedException ie) {
			ie.printStackTrace();
		}
    	return "";
    }
    
    public String GetWhiteboardTitle(int sequenceId) throws LivingActorException {
    	try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {return LA_NativeEngineConversion.GetWhiteboardTitle(mControllerId, sequenceId);}
			finally {
				mMutex.release();
			}
		}
		catch(InterruptedException ie) {
			ie.printStackTrace();
		}
    	return "";
    }
    
    public String GetWhiteboardDialog(int sequenceId) throws LivingActorException {
    	try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {return LA_NativeEngineConversion.GetWhiteboardDialog(mControllerId, sequenceId);}
			finally {
				mMutex.release();
			}
		}
		catch(InterruptedException ie) {
			ie.printStackTrace();
		}
    	return "";
    }
    
    public String GetWhiteboardScript(int sequenceId) throws LivingActorException {
    	try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {return LA_NativeEngineConversion.GetWhiteboardScript(mControllerId, sequenceId);}
			finally {
				mMutex.release();
			}
		}
		catch(InterruptedException ie) {
			ie.printStackTrace();
		}
    	return "";
    }
    
    /**
     * Returns null if interrupted before the native call; callers must handle null.
     */
    public Map<Float, String> GetWhiteboardTimers(int sequenceId) throws LivingActorException {
    	
    	Map<Float, String> timerMap = null;

		try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {
				timerMap = LA_NativeEngineConversion.GetWhiteboardTimers(mControllerId, sequenceId);
			}
			finally {
				mMutex.release();
			}
		}
		catch(InterruptedException ie) {
			ie.printStackTrace();
		}

    	return timerMap;
    }
    
    public boolean ChangeAvatar(String avatarPath) throws LivingActorException {
        try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {
                /** check avatarPath 
                    -> if unzipped  "<app>/com/men" then append '/data.txt.json'
                    -> else, keep "<app>/com/men/data.txt.json"
                */
                String avatarDirectory = avatarPath;
                
                if (avatarPath.contains("data.txt.json") == true) {
                    avatarDirectory = new File(avatarPath).getParent();
                } else {
                    avatarPath += "/data.txt.json";
                }

				/** get context (needed for assets) */
				AssetManager assetManager = mAppContext.getAssets();
				
				// Uses the same path split as LoadInFrame so both give the same directory and data
				// file for the same input.
				if(assetManager != null)
					return LA_NativeEngineConversion.ChangeAvatar(assetManager, mControllerId, mPlayerId, avatarPath, avatarDirectory);
			}
			finally {
				mMutex.release();
			}
		}
		catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		// Reached when interrupted or when getAssets() returned null.
		return false;
    }
    
    /**
     * \brief returns the current avatar name
     */
    public String GetCurrentAvatarName() throws LivingActorException {
        try {
            // prevent multiple access to the c++ core (which is not thread-safe)
            mMutex.acquire();
            try {return LA_NativeEngineConversion.GetCurrentAvatarName(mControllerId);}
            finally {
                mMutex.release();
            }
        }
        catch(InterruptedException ie) {
            ie.printStackTrace();
        }
        return "";
    }
    
    public String[] GetCurrentAvatarAnimList() throws LivingActorException {
		try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {return LA_NativeEngineConversion.GetCurrentAvatarAnimList(mControllerId);}
			finally {
				mMutex.release();
			}
			
		}
		catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		
		// Null, not an empty array, when the lock wait is interrupted.
		return null;
	}
    public String[] GetCurrentAvatarIdleList() throws LivingActorException  {
		try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {return LA_NativeEngineConversion.GetCurrentAvatarIdleList(mControllerId);
			} finally {
				mMutex.release();
			}
			
		}
		catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		
		return null;    	
    }
    
    /** Set of methods :
     		. which change as a function of the current avatar
     		. could become useful when knowing the dimensions of the stage
     */
    
    /**
     * \brief returns the current avatar's width
     */
    public int GetCurrentAvatarWidth() throws LivingActorException {
        try {
            // prevent multiple access to the c++ core (which is not thread-safe)
            mMutex.acquire();
            try {return LA_NativeEngineConversion.GetCurrentAvatarWidth(mControllerId);}
            finally {
                mMutex.release();
            }
        }
        catch(InterruptedException ie) {
            ie.printStackTrace();
        }
        // Falls back to 500 only when interrupted; native failures throw instead.
        return 500; /** default width */
    }
    
    /**
     * \brief returns the current avatar's height
     */
    public int GetCurrentAvatarHeight() throws LivingActorException {
        try {
            // prevent multiple access to the c++ core (which is not thread-safe)
            mMutex.acquire();
            try {return LA_NativeEngineConversion.GetCurrentAvatarHeight(mControllerId);}
            finally {
                mMutex.release();
            }
        }
        catch(InterruptedException ie) {
            ie.printStackTrace();
        }
        return 500; /** default height */
    }
    
    public String GetAvatarDirectory() throws LivingActorException {
    	try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {return LA_NativeEngineConversion.GetAvatarDirectory(mControllerId);}
			finally {
				mMutex.release();
			}
    	}
		catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		return null;
    }
    
    public String[] GetLoadedAnimationList() throws LivingActorException {
    	// Reads the native list without taking the lock.
    	return LA_NativeEngineConversion.GetCurrentAvatarLoadedAnimationList(mControllerId);
    }
    
    
    // change background picture
    public boolean ChangeBgPicture(String bgPicture, boolean full) throws LivingActorException {
        try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {
	    		return doChangeBgPicture(bgPicture, full, false);
			}
			finally {
				mMutex.release();
			}
    	}
    	catch(InterruptedException ie) {
			ie.printStackTrace();
    	}
        return false;
	}
    
    public boolean UpdateBgPicture(String bgPicture, boolean full) throws LivingActorException {
        try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {
		    	return doChangeBgPicture(bgPicture, full, true);
			}
			finally {
				mMutex.release();
			}
    	}
    	catch(InterruptedException ie) {
			ie.printStackTrace();
    	}
        return false;
	}
    
    /**
     * Caller must hold mMutex; this method does not lock. A null picture is sent as an empty
     * string.
     */
    private boolean doChangeBgPicture(String bgPicture, boolean bFixBgPicture, boolean bForceRestart) throws LivingActorException {
    	if (bgPicture == null)
    		bgPicture = "";
		
		// full sets the fixed-picture flag; UpdateBgPicture passes true for the restart flag while
		// ChangeBgPicture passes false.
		return LA_NativeEngineConversion.ChangeBackground(mPlayerId, bgPicture, bFixBgPicture, bForceRestart);
    }
    
    public void resizeView(float width, float height) throws LivingActorException {
        try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {
		    	LA_NativeEngineConversion.ResizeView(mPlayerId, width, height);
			}
			finally {
				mMutex.release();
			}
    	}
    	catch(InterruptedException ie) {
			ie.printStackTrace();
    	}
    }
    
    // parse XML elements of the sequence
    public int ParseSequenceFromData(String data, String currentPath) throws LivingActorException {
    	// Runs without the lock, yet calls into native code through ParseSequenceElement.
    	Document doc = null;
    	SAXBuilder sb = new SAXBuilder();
    	// ignore external entities
    	sb.setEntityResolver(new EntityResolver() {
    		@Override
    		public InputSource resolveEntity(String publicId, String systemId) {
    			return new InputSource(new StringReader(""));
    		}
    	});
    	try {
    		doc = sb.build(new ByteArrayInputStream(data.getBytes(Charset.forName("UTF-8"))));
   		} 
    	catch(JDOMException jde) {
			jde.printStackTrace();
		} 
    	catch (IOException e) {
			e.printStackTrace();
		}
    		
    	// On a parse error doc is still null: the data holds no sequence.
    	if (doc == null)
    		return -1;
    	Element rootElt = doc.getRootElement();
    	
    	if (rootElt == null)
    		return -1;
		
    	List<Element> children = rootElt.getChildren();
		
    	for (Element child : children) {
    		// Any state other than "OK" throws WEB_SERVICE_ERROR, with message and code taken from
    		// sibling elements; a missing one is left empty.
    		if (child.getName().compareTo("state") == 0) {
                String state = child.getText();
                if (state.compareTo("OK") != 0) {
                    String message = "";
                    String code = "";
                    for (Element mess : children) {
                        if (mess.getName().compareTo("message") == 0) {
                            message = mess.getValue();
                        } else if (mess.getName().compareTo("code") == 0) {
                            code = mess.getValue();
                        }
                    }
                    throw new LivingActorException(LivingActorException.WEB_SERVICE_ERROR, "Error code: " + code + ". Description: " + message);
                }
            }
        }

    	// check if it's root element is a sequence
        if (rootElt.getName().compareTo("Sequence") == 0) {
        	return ParseSequenceElement(rootElt, currentPath);
        } else {
            for (Element elt : children) {
                if (elt.getName().compareTo("Sequence") == 0) {
                	return ParseSequenceElement(elt, currentPath);
                }
            }
        }
    
        return -1;
    }
    
    private int ParseSequenceElement(Element sequenceElement, String currentPath) throws LivingActorException {
    	
    	// A native sequence is created before parsing, so it exists even if a later step throws.
    	int sequenceId = LA_NativeEngineConversion.CreateNewSequence(mControllerId);
        String audioFile = null;
    	
    	List<Element> children = sequenceElement.getChildren();
    	// parse the actor, voice and lips tracks first
    	for (Element child : children) {
    		if (child.getName().compareTo("Track") == 0) {
    			List<Attribute> attributes = child.getAttributes();
    			for (Attribute attr : attributes) {
    				if (attr.getName().compareTo("label") == 0 ) {
    					if (attr.getValue().compareTo("Actor") == 0) {
    						ParseActorElement(mControllerId, sequenceId, child);
    					} else if(attr.getValue().compareTo("Voice") == 0) {
    						// If there are several Voice tracks, only the last returned audio path
    						// is kept.
    						audioFile = ParseVoiceElement(mAppContext, mControllerId, sequenceId, child, currentPath);
    					} else if (attr.getValue().compareTo("Lips") == 0) {
    						ParseLipsElement(mControllerId, sequenceId, child);
    					}
    				}
    			}
    		}
    	}

        // fill the auto gestures (needs to know the audio before)
        for (Element child : children) {
        	if (child.getName().compareTo("Track") == 0) {
        		List<Attribute> attributes = child.getAttributes();
        		for (Attribute attr : attributes) {
        			// Second pass over the Actor track only; each Auto child becomes one computed
        			// gesture range over the audio.
        			if (attr.getName().compareTo("label") == 0 && attr.getValue().compareTo("Actor") == 0) {
        				List<Element> actorChildren = child.getChildren();
        				for (Element actorChild : actorChildren) {
        					if (actorChild.getName().compareTo("Auto") == 0) {
        						// Missing or non-numeric attributes are left at 0.
        						float timeOffset = 0.0f;
        						float duration = 0.0f;
        						List<Attribute> autoAttributes = actorChild.getAttributes();
        						for (Attribute autoAttr : autoAttributes) {
        							if (autoAttr.getName().compareTo("timeOffset") == 0) {
        								try {
											timeOffset = autoAttr.getFloatValue();
										} catch (DataConversionException e) {
											e.printStackTrace();
										}
        							} else if (autoAttr.getName().compareTo("duration") == 0) {
        								try {
											duration = autoAttr.getFloatValue();
										} catch (DataConversionException e) {
											e.printStackTrace();
										}
        							}
        						}
        						
        						String audioFileLocalPath = "";
        						if(audioFile != null) {
	                                audioFileLocalPath = audioFile;
	                                // HTTP audio is cached under its file name in internal storage
	                                // and downloaded only if not already there.
	                                if (audioFile.startsWith("http")) {
	                                	URL url = null;
										try {
											url = new URL(audioFile);
										} catch (MalformedURLException e) {
											e.printStackTrace();
										}
		                                // Only the last path segment is used as the cache name, so
		                                // two URLs with the same file name share one cached file.
		                                final File file = new File(audioFile);
		                                audioFileLocalPath = mAppContext.getFileStreamPath(file.getName()).getAbsolutePath();
		                                if (!new File(audioFileLocalPath).exists()) {
		                                    try {
												// On download failure the local path is still passed
												// on, even though the file may not exist.
												audioFileLocalPath = DownloadFile(url, new File(audioFileLocalPath));
											} catch (Exception e) {
												e.printStackTrace();
											}
		                                }
	                                }
                                }
        						
        						LA_NativeEngineConversion.ComputeAutoSequence(mControllerId, timeOffset, duration, audioFileLocalPath, sequenceId, true, 0.0f);
        					}
        				}
        			}
        		}
        	}
        }
    	
    	return sequenceId;
    }
    
    // static methods which parse the XML and create the controller's sequence elements
    public static void ParseActorElement(int controllerId, int sequenceId, Element actorElement) throws LivingActorException  {
    	

		List<Element> children = actorElement.getChildren();
		for (Element child : children) {
    		if (child.getName().compareTo("GoReturn") == 0) {
    			float timeOffset = 0.0f;
    			float duration = 0.0f;
    			String stateFrom = null;
    			String stateTo = null;
    			List<Attribute> attributes = child.getAttributes();
    			for (Attribute attr : attributes) {
    				if (attr.getName().compareTo("timeOffset") == 0) {
						try {
							timeOffset = attr.getFloatValue();
						} catch (DataConversionException e) {
							e.printStackTrace();
						}
    				} else if (attr.getName().compareTo("duration") == 0) {
    					try {
							duration = attr.getFloatValue();
						} catch (DataConversionException e) {
							e.printStackTrace();
						}
    				} else if (attr.getName().compareTo("from") == 0) {
    					stateFrom = attr.getValue();
    				} else if (attr.getName().compareTo("to") == 0) {
    					stateTo = attr.getValue();
    				}
	    		}

            	// A GoReturn without from or to passes null states to the native layer.
            	LA_NativeEngineConversion.AddActorElementToSequence(controllerId, sequenceId, timeOffset, duration, stateFrom, stateTo);
	    	}
    	}
	}
    
	public static String ParseVoiceElement(Context appContext, int controllerId, int sequenceId, Element voiceElement, String currentPath) throws LivingActorException {

		String audioFile = null;

		List<Element> children = voiceElement.getChildren();
		for (Element child : children) {
    		if (child.getName().compareTo("Voice") == 0) {
    			float timeOffset = 0.0f;
    			float duration = 0.0f;
    			List<Attribute> attributes = child.getAttributes();
    			for (Attribute attr : attributes) {
    				if (attr.getName().compareTo("timeOffset") == 0) {
    					try 	{
    						timeOffset = attr.getFloatValue();
    					}
    					catch (DataConversionException e) {
    						e.printStackTrace();
    					}
    				} else if (attr.getName().compareTo("duration") == 0) {
    					try {
							duration = attr.getFloatValue();
						} catch (DataConversionException e) {
							e.printStackTrace();
						}
    				}
    			}

    			// Element text is used as the path, URL or asset name.
    			audioFile = child.getText();
               
              	// update the element path when a local path is given
            	File outfile = null;
            	File tmp = new File(audioFile);
            	// A path that does not exist is rebased onto currentPath (the sequence file's
            	// directory) by file name only. Example: "x/y/a.mp3" with currentPath "seq" gives
            	// "seq/a.mp3".
            	if (!tmp.exists()) {
                    if (currentPath != null) {
                        audioFile = currentPath + "/" + new File(audioFile).getName();
                    } else {
                        audioFile = new File(audioFile).getName();
                    }
                }
            	
            	// copy the audio file from the assets, or download it if needed
            	if (!new File(audioFile).exists()) {
                	try {
	        	       
						// Asset copying is tried first; a missing asset throws
						// FileNotFoundException, which is caught, and download is then tried.
						InputStream inputStream = appContext.getAssets().open(audioFile);

						/** put data into the buffer */
						byte[] bytes = new byte[inputStream.available()];
						BufferedInputStream buf = new BufferedInputStream(inputStream);
						buf.read(bytes, 0, bytes.length);
						buf.close();
	
						/** write it into a file */
						outfile = appContext.getFileStreamPath(new File(child.getText()).getName());
						
						BufferedOutputStream outBuffer = new BufferedOutputStream(new FileOutputStream(outfile));
						outBuffer.write(bytes, 0, bytes.length);
						outBuffer.close();
				
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
                	
					if (outfile != null) {
						try {
							// Passing the path through URI gives its decoded path form.
							audioFile = new URI(outfile.getAbsolutePath()).getPath();
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					} else if (child.getText().contains("http")) { 
	    				// download the audio file if needed 
	    					    				
	    				audioFile = child.getText();
	    				URL url = null;
						try {
							url = new URL(audioFile);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
						outfile = appContext.getFileStreamPath(new File(audioFile).getName());
						try {
							audioFile = DownloadFile(url, outfile);
						} catch (IOException e) {
							e.printStackTrace();
						}
    				}
				}

            	// Added even if neither copy nor download succeeded; the audio path may then point
            	// to no file.
            	LA_NativeEngineConversion.AddVoiceElementToSequence(controllerId, sequenceId, timeOffset, duration, audioFile);
	    	}
    	}
		
		// Path of the last Voice child, or null if there is none.
		return audioFile;
	}
	
	public static void ParseLipsElement(int controllerId, int sequenceId, Element lipsElement) throws LivingActorException {

		List<Element> children = lipsElement.getChildren();
		for (Element child : children) {
    		if (child.getName().compareTo("NoSpeak") == 0){
    			float timeOffset = 0.0f;
    			float duration = 0.0f;
    			List<Attribute> attributes = child.getAttributes();
    			for (Attribute attr : attributes) {
    				if (attr.getName().compareTo("duration") == 0) {
						try {
							duration = attr.getFloatValue();
						} catch (DataConversionException e) {
							e.printStackTrace();
						}
    				} else if (attr.getName().compareTo("timeOffset") == 0) {
    					try {
							timeOffset = attr.getFloatValue();
						} catch (DataConversionException e) {
							e.printStackTrace();
						}
    				}
    			}

            	LA_NativeEngineConversion.AddLipsElementToSequence(controllerId, sequenceId, timeOffset, duration);
	    	}
    	}

		// Runs once after all NoSpeak ranges are added, even if there are none.
		LA_NativeEngineConversion.IntegrateLipsElements(controllerId, sequenceId);
	}
	
	
    // parse the content of a sequence XML file
	public int ParseSequenceFromFile(String filepath) throws LivingActorException {
        
		InputStreamReader inReader = null;
        try{
            InputStream inputStream = null;
            // An existing path is opened first with openFileInput, which rejects names containing
            // a separator; in that case it falls back to a plain FileInputStream.
            if (new File(filepath).exists()) {
                // XML file saved in memory
                try {
                    inputStream = mAppContext.openFileInput(filepath);
                    inReader = new InputStreamReader(inputStream, "UTF-8");
                } catch (IllegalArgumentException e) {
                	inReader = new InputStreamReader(new FileInputStream(filepath), "UTF-8");
                }
            } else {
                // XML file in the assets
            	inputStream = mAppContext.getAssets().open(filepath);
            	inReader = new InputStreamReader(inputStream, "UTF-8");
            }
		} 
		catch (IOException e) {
			e.printStackTrace();
		}

		// If opening failed, inReader is null: there is no sequence to parse.
		if (inReader == null)
			return -1;
		BufferedReader inBuffer = new BufferedReader(inReader);
        
		String line = "";
		String data = "";
		try {
			while ((line = inBuffer.readLine()) != null) {
				// Line endings are normalised to '\n'.
				data += line + '\n';
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

        // Parent directory is passed so relative audio names in the sequence resolve next to the
        // file.
        return ParseSequenceFromData(data, new File(filepath).getParent());
	}

	
	public int AddAnimationToSequence(String animationName, float timeOffset, float duration, int sequenceId, boolean removable) throws LivingActorException {
		try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {return LA_NativeEngineConversion.AddAnimationTosequence(mControllerId, animationName, timeOffset, duration, sequenceId, removable);}
			finally {
				mMutex.release();
			}
		}
		catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		return -1;
	}

	public int GetGeneratedSequenceFromLocalAudioFile(String audioFile, float timeOffset, float duration, boolean finished) throws LivingActorException {
		try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {return LA_NativeEngineConversion.GetGeneratedSequenceFromLocalAudioFile(mControllerId, audioFile, timeOffset, duration, finished);}
			finally {
				mMutex.release();
			}
		}
		catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		return -1;
	}
	

	public float GetSequenceDuration(int sequenceId) throws LivingActorException {
		try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {return LA_NativeEngineConversion.GetSequenceDuration(mControllerId, sequenceId);}
			finally {
				mMutex.release();
			}	
		}
		catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		return 0.0f;
	}
	
	/**
	 * \brief Start recording the sequence and save it into a file
	 * \param recordFileName saved in memory
	 */
	public boolean StartRecording(String recordFileName) throws LivingActorException {
		try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {return LA_NativeEngineConversion.StartRecording(mControllerId, recordFileName);}
			finally {
				mMutex.release();
			}	
		}
		catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		return false;
	}

	/**
	 * \brief stop recording the sequence
	 * \param recordFileName saved in memory
	 */
	public boolean StopRecording(String recordFileName) throws LivingActorException {
		try {
			// prevent multiple access to the c++ core (which is not thread-safe)
			mMutex.acquire();
			try {return LA_NativeEngineConversion.StopRecording(mControllerId, recordFileName);}
			finally {
				mMutex.release();
			}	
		}
		catch(InterruptedException ie) {
			ie.printStackTrace();
		}
		return false;
	}
    /**
     * \brief Get list of available avatars in the apk
     */
    public String[] GetAvailableAvatars() {
    	// Always null.
    	return null;
    }


		// delete the downloaded files of the avatar
		public boolean CleanAvatarDirectory(String avatarName)
		{
			boolean found = false;

			File directory = mAppContext.getDir(sAvatarsDirectory, Context.MODE_PRIVATE);
				
			if (avatarName != null) 
			{
				// The directory deleted is <avatars>/<name>.
				directory = new File(directory.getAbsolutePath() + File.separator + avatarName);
				// False when that directory does not exist.
				found = DeleteDir(directory);

	    	}

			return found;
		}

	/**
     * \brief download a file from an URL
     */
    public static String DownloadFile(URL url, File destFile) throws IOException {

        // Sends a multipart Content-Type with a fresh boundary, though the request is a GET with
        // no body.
        String boundary = MultiPartFormOutputStream.createBoundary();
		URLConnection urlConn = MultiPartFormOutputStream.createInConnection(url, "GET");
		urlConn.setRequestProperty("Accept", "*/*");
		urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary, null));
		urlConn.setRequestProperty("Connection", "Keep-Alive");
		urlConn.setRequestProperty("Cache-Control", "no-cache");

        /** send the request*/
        InputStream is = urlConn.getInputStream();

        /** store it in a local file */
        BufferedOutputStream outBuffer = new BufferedOutputStream(new FileOutputStream(destFile));
        int bytesRead = 1;
        while (bytesRead >= 0) {
            // A new 200000-byte buffer is made on every pass; a read of 0 bytes writes nothing and
            // loops again.
            byte[] buffer = new byte[200000];
            bytesRead = is.read(buffer, 0, buffer.length);
            if (bytesRead >= 0) {
                outBuffer.write(buffer, 0, bytesRead);
            } else {
                break;
            }
        }
        // Streams are closed only on success; an exception leaves them open and may leave a
        // partial file.
        is.close();
        outBuffer.close();
    	return destFile.getAbsolutePath();
    }
    
    /**
     * \brief download the pictures of the avatar animations with the given priority
     */
    public void DownloadPicturesForPriority(String avatarUrl, int priority) throws LivingActorException {
    	// Runs without the lock; native calls here can overlap with locked calls on other threads.
    	String currentAvatarName = LA_NativeEngineConversion.GetCurrentAvatarName(mControllerId);
    	
    	String[] animationsNames = LA_NativeEngineConversion.GetCurrentAvatarAnimationNames(mControllerId, priority);
    	for (String animationName : animationsNames) {
	    	String[] filenames = LA_NativeEngineConversion.GetCurrentAvatarAnimationFiles(mControllerId, animationName);

	    	for (String pathName : filenames) {
	    		// download the picture
	    		String fileName = new File(pathName).getName();
	            DownloadFile(mAppContext, avatarUrl + "/" + animationName + "/" + fileName, sAvatarsDirectory, currentAvatarName + "/" + animationName, fileName);
	    	}
	    	
	    	// Marks the animation loaded even if some of its files failed to download.
	    	LA_NativeEngineConversion.SetAnimationLoaded(mControllerId, animationName);
    	}
    }
    
    
    /**
     * \brief download a file from an URL
     */
    public static String DownloadFile(Context appContext, String urlPath, String destDirectory, String avatarName, String destFile) {
        try
        {
            String boundary = MultiPartFormOutputStream.createBoundary();
            URLConnection urlConn = MultiPartFormOutputStream.createInConnection(new URL(urlPath), "GET");
            urlConn.setRequestProperty("Accept", "*/*");
            urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary, null));
            urlConn.setRequestProperty("Connection", "Keep-Alive");
            urlConn.setRequestProperty("Cache-Control", "no-cache");

            /** send the request*/
            InputStream is = urlConn.getInputStream();
            
            /** store it in a local file */
		    File directory = appContext.getDir(destDirectory, Context.MODE_PRIVATE);
		    if (!directory.exists()) {
                // getDir already creates the directory, so this rarely does anything.
                directory.mkdir();
            }
		    
		    if (avatarName != null) {
		    	// create avatar directory
		        directory = new File(directory.getAbsolutePath() + File.separator + avatarName);
		        // mkdir only creates the last level, so avatarName with several segments needs its
		        // parent to exist already.
		        directory.mkdir();
		    }

			File newFile = new File(directory.getAbsolutePath() + File.separator + destFile);

	        BufferedOutputStream outBuffer;
			// An existing file, even a partial one, is returned as is and never downloaded again;
			// the opened connection stream is left unread and not closed.
			if (!newFile.exists()) {
				newFile.createNewFile();
		        outBuffer = new BufferedOutputStream(new FileOutputStream(newFile));
		    } else {
		    	return newFile.getAbsolutePath();
		    }
			
	        int size = 200000;
	        int bytesRead = 1;
	        while (bytesRead >= 0)
	        {
	            byte[] buffer = new byte[size];
	            bytesRead = is.read(buffer, 0, buffer.length);
	            if (bytesRead >= 0)
	            {
	                outBuffer.write(buffer, 0, bytesRead);
	            }
	            else
	            {
	                break;
	            }
	        }
	        is.close();
	        outBuffer.close();
	        
	    	return newFile.getAbsolutePath();
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	// Null on any network or file error.
    	return null;
    }
	
    
    /**
     * delete recursively a directory
     * @param path directory to delete
     */
    private boolean DeleteDir(File path) {
    	
    	if (path.exists()) {
            File[] files = path.listFiles();
            // listFiles returns null if path is a file or unreadable, which throws here.
            for (File file : files) {
                if (file.isDirectory()) {
                	DeleteDir(file);
                }
                else {
                    file.delete();
                }
            }
            // Individual delete results are ignored; true only means the path existed.
            path.delete();
            return true;
    	}
    	
        return false;
   	}
    
    /**
     * Get the unique controller id which is used by each C++ API
     * @return value
     */
    public int GetControllerId() {
    	return mControllerId;
    }
    
    /**
     * Log an action for google analytics
     */
    private void LogAction(String category, String action, String label, long value) {
	    try {
	    	HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
			
			event.setCategory(category);
			event.setAction(action);
			event.setLabel(label);
			event.setValue(value);
			
			// If the tracker could not be created, mTracker is null and the NullPointerException
			// is caught and logged.
			mTracker.send(event.build());	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
    }
}
