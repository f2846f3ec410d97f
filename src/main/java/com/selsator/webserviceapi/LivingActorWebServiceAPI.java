package com.selsator.webserviceapi;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/***************************************************************
 * 
 * This class is used to control an avatar by accessing
 * the web service API. It can also generate a sequence
 * from an audio file on the remote server.
 * 
 ***************************************************************/

public class LivingActorWebServiceAPI
{
	//** api to call with web service api for output parameters
	private LivingActorAPI mLivingActorAPIInstance = null;
	
	//** Key of the project
	private String mProjectKey = "null";
	
	//** background image file
	private String mBgImageFile = "null";
	
	//** tts voice id
	private String mTTSVoice = "null";
	
	//** last loaded sequence
	private int mLastSequenceId = -1;

	//** flag to track if the microphone is in a recording process
	private boolean mIsRecording = false;

	//** flag to track if the avatar is in idle mode
	private boolean mIsIdleMode = false;
	
	private boolean mAppInBg = false;
	
	private String mRecordedFile = "recorded_sequence.aac";

	private MediaRecorder mMediaRecorder = null;
	
	private Context mAppContext = null;
	
	/**
	 * @brief constructor, initializes members
	 * @param appContext	Android application context, to initialize core libraries of sdk
	 * @param licenseFile	License file to use
	 * @param projectKey	Web Service API project key, needed for generated sequence
	 * @throws LivingActorException
	 */
	public LivingActorWebServiceAPI (Context appContext
							 , String licenseFile
							 , String projectKey)
							 	throws LivingActorException {
		super();
		mAppContext = appContext;

		mLivingActorAPIInstance = new LivingActorAPI(appContext, licenseFile);
		mProjectKey = projectKey;
	}

	
	/**
	 * @brief Loads an avatar without a TTS voice.
	 * 
	 * @param avatarPath Path to avatar file (can be an URL or a path to a local file if avatar lies in assets)
	 * @param bgPicture Path to background picture
	 * @param idleMode Needs to be true for avatar to have breath and blink motions
	 * @param enableTouchEvents Set to true if you want to capture touch events, to false if not
	 * @param boolCompletionHandler Called with the result of the loading
	 * @throws LivingActorException
	 */
	public void LoadAvatar	(String avatarPath
							, String bgPicture
							, boolean idleMode
							, boolean enableTouchEvents
							, final BoolCompletionHandler boolCompletionHandler) 
									throws LivingActorException {
		this.LoadAvatar(avatarPath
				, bgPicture
				, ""
				, idleMode
				, enableTouchEvents
				, boolCompletionHandler);
	}

	
	/**
	 * @brief Loads an avatar from an URL or from the assets.
	 * 
	 * @param avatarPath Path to avatar file (can be an URL or a path to a local file if avatar lies in assets)
	 * @param bgPicture Path to background picture
	 * @param ttsVoice the voice that will be use for tts queries to the API Web Service
	 * @param idleMode Needs to be true for avatar to have breath and blink motions
	 * @param enableTouchEvents Set to true if you want to capture touch events, to false if not
	 * @param boolCompletionHandler Called with the result of the loading
	 * @throws LivingActorException
	 */
	public void LoadAvatar	(String avatarPath
							, String bgPicture
							, String ttsVoice
							, boolean idleMode
							, boolean enableTouchEvents
							, final BoolCompletionHandler boolCompletionHandler) 
									throws LivingActorException {
		// Any path starting with "http" counts as remote, including "https". Everything else is
		// treated as an asset or local path and handled synchronously.
		if (avatarPath.startsWith("http")) {
			LoadAvatarFromURL(avatarPath
							, bgPicture
							, ttsVoice
							, idleMode
							, enableTouchEvents
							, boolCompletionHandler);
		} else {
			try {
				boolean result =  LoadAvatarFromAssets(avatarPath
													, bgPicture
													, ttsVoice
													, idleMode
													, enableTouchEvents);
				// In the local branch the handler runs before this method returns, on the caller's
				// thread.
				boolCompletionHandler.completionHandler(result, null);
			} catch (LivingActorException e) {
				boolCompletionHandler.completionHandler(false, e);
			} catch (Exception e) {
				// Non-library failures are wrapped with UNKNOWN_ERROR so the handler always receives
				// a LivingActorException.
				boolCompletionHandler.completionHandler(false
						, new LivingActorException(LivingActorException.UNKNOWN_ERROR, e.toString()));
			}
		}
	}

	/**
	 * @param avatarURLPath Path to avatar
	 * @param bgPicture bgpicture associated to avatar
	 * @param ttsVoice Name of the TTS voice you want your avatar to speak with
	 * @param idleMode Needs to be true for avatar to have breath and blink motions
	 * @param enableTouchEvents Set to true if you want to capture touch events, to false if not
	 * @param boolCompletionHandler Called with the result of the loading
	 * @throws LivingActorException
	 */
	private void LoadAvatarFromURL (	String avatarURLPath
									, String bgPicture
									, String ttsVoice
									, boolean idleMode
									, boolean enableTouchEvents
									, final BoolCompletionHandler boolCompletionHandler)
										throws LivingActorException {
		// The background and voice are stored before loading, because LoadAvatarInView reads
		// mBgImageFile and later TTS calls read mTTSVoice.
		mBgImageFile = bgPicture;
		mIsRecording = false;
		// Resets the last id to -1 without deleting the sequence, so a sequence from a previous
		// avatar is no longer tracked here.
		mLastSequenceId = -1;
		mTTSVoice = ttsVoice;
		try {
			LoadAvatarInView(new URL(avatarURLPath), idleMode, enableTouchEvents, boolCompletionHandler);
		} catch (MalformedURLException e) {
			throw new LivingActorException(98126,e.getMessage());
		}
	}
	
	/**
	 * Runs synchronously on the caller's thread and returns the result, whereas the URL path
	 * returns at once and reports through the handler from a worker thread.
	 */
	private boolean LoadAvatarFromAssets (	String filePath
										, String bgPicture
										, String ttsVoice
										, boolean idleMode
										, boolean enableTouchEvents)
											throws LivingActorException {
		mBgImageFile = bgPicture;
		mIsRecording = false;
		mLastSequenceId = -1;
		mTTSVoice = ttsVoice;
		return LoadAvatarInView(filePath, idleMode, enableTouchEvents);
	}
	
	/**
	 * @brief Changes the background picture, downloading it first if it is remote
	 * @param bgPicture path to the bgpicture
	 * @param full
	 * @throws LivingActorException
	 */
	public void ChangeBgPicture  ( String bgPicture
								, final boolean full)
									throws LivingActorException {
		// Remote pictures are downloaded on a new thread so the caller is not blocked by network
		// I/O. The picture is applied later, and download errors are only printed, never reported
		// back to the caller.
		if ((bgPicture.startsWith("http://") || bgPicture.startsWith("https://")) ) {
			new Thread(new Runnable() {
			    public void run() {
			    	try {
				    	// The file is saved under the last path segment of the URL, so two URLs
				    	// ending in the same name overwrite each other in "backgrounds".
				    	String bgPicturedl = DownloadFile(bgPicture, "backgrounds", null, new File(bgPicture).getName());
				    	mLivingActorAPIInstance.ChangeBgPicture(bgPicturedl, full);
				    } catch (LivingActorException e) {
				    	e.printStackTrace();
				    }
			    }
			}).start();
		} else {
			mLivingActorAPIInstance.ChangeBgPicture  (bgPicture, full);
		}
	}

	/**
	 * @brief Updates the background picture, downloading it first if it is remote
	 * @param bgPicture Path to background image file
	 * @param full
	 * @throws LivingActorException
	 */
	public void UpdateBgPicture  ( String bgPicture
								, final boolean full)
									throws LivingActorException {
		// Same remote and local split as ChangeBgPicture; the remote update happens asynchronously
		// and failures are only printed.
		if ((bgPicture.startsWith("http://") || bgPicture.startsWith("https://")) ) {
			new Thread(new Runnable() {
			    public void run() {
			    	try {
				    	String bgPicturedl = DownloadFile(bgPicture, "backgrounds", null, new File(bgPicture).getName());
				    	mLivingActorAPIInstance.UpdateBgPicture(bgPicturedl, full);
				    } catch (LivingActorException e) {
				    	e.printStackTrace();
				    }
			    }
			}).start();
		} else {
			mLivingActorAPIInstance.UpdateBgPicture  (bgPicture, full);
		}
	}
	
	/**
	 * @param sequenceId Name of the sequence you want to play
	 * @param timeOffset
	 * @param boolCompletionHandler CompletionHandler that will be called after this method is returning 
	 * @throws LivingActorException
	 */
	public void PlaySequence (final String sequenceId
							, final float timeOffset
							, final BoolCompletionHandler boolCompletionHandler) 
									throws LivingActorException {
		// Stops playback before the sequence is fetched, which may happen on a network thread, so
		// the avatar is silent until the new sequence starts.
		mLivingActorAPIInstance.Stop();
		
		GetXmlSequenceForId (sequenceId, new IntCompletionHandler() {

			@Override
			public void completionHandler(int sequenceId, LivingActorException exception) {
				try {
					// -1 means no sequence was found; a local file that holds none comes with no
					// exception.
					if (sequenceId == -1) {
						boolCompletionHandler.completionHandler(false, exception);
					} else {
						// Replacing the last id deletes the previously played sequence.
						SetLastSequenceId(sequenceId);
						boolCompletionHandler.completionHandler(
							mLivingActorAPIInstance.PlaySequence(mLastSequenceId, timeOffset), exception);
					}
				} catch (LivingActorException e) {
					boolCompletionHandler.completionHandler(false, e);
				} catch (Exception e) {
					// An exception thrown by the handler itself is swallowed here and only
					// printed.
					e.printStackTrace();
				}
			}
		});
	}

	public void PlayAnimation (final String animName) 
									throws LivingActorException {
		mLivingActorAPIInstance.Stop();
		mLivingActorAPIInstance.PlayAnimation(animName);
	}

	public boolean DeleteSequence(int sequenceId){	
		return mLivingActorAPIInstance.DeleteSequence(sequenceId);
	}
	
	public void Pause() 
			throws LivingActorException {
		mLivingActorAPIInstance.Pause();
	}

	/**
	 * Also aborts an active recording without generating a sequence (isBg true), so the recorded
	 * audio is discarded when the app goes to the background.
	 */
	public void PauseInBg (boolean pause) 
									throws LivingActorException {
		mAppInBg = pause;
		mLivingActorAPIInstance.SetEnabledToPlay(!pause);
		if (mIsRecording) {
			StopRecording (true, "");
		}
	}

	public void Resume() 
									throws LivingActorException {
		mLivingActorAPIInstance.Resume();
	}

	public boolean IsPaused() 
			throws LivingActorException {
		return mLivingActorAPIInstance.IsPaused();
	}

	/**
	 * @return True if avatar sequence is playing, false otherwise
	 * @throws LivingActorException
	 */
	public boolean IsPlaying() 
			throws LivingActorException {
		return mLivingActorAPIInstance.IsPlaying();
	}
	
	/**
	 * @return True if the avatar is in idle mode
	 * @throws LivingActorException
	 */
	public boolean IsPlayingIdle() 
			throws LivingActorException {
		return mLivingActorAPIInstance.IsPlayingIdle();
	}
	
	
	/**
	 * @return True if this actor is playing a sequence, false otherwise.
	 * @throws LivingActorException
	 */
	public boolean IsPlayingSequence () 
								throws LivingActorException {
		return mLivingActorAPIInstance.IsPlayingSequence();
	}

	public void Stop() 
			throws LivingActorException {
		mLivingActorAPIInstance.Stop();
	}

	public void Mute() 
			throws LivingActorException {
		mLivingActorAPIInstance.Mute();
	}

	public void Unmute() 
			throws LivingActorException {
		mLivingActorAPIInstance.Unmute();
	}

	public boolean IsMute() 
			throws LivingActorException {
		return mLivingActorAPIInstance.IsMute();
	}
	
	/**
	 * @return false if idle mode it already running, true otherwise
	 */
	public boolean StartIdle() {
		return mLivingActorAPIInstance.StartIdle();
	}
	
	/**
	 * @return true if idle mode has done stopping, false otherwise
	 */
	public boolean StopIdle() {
		return mLivingActorAPIInstance.StopIdle();
	}

	/**
	 * @return true if actor is in Idle mode 
	 */
	public boolean IsIdle() {
		return mLivingActorAPIInstance.IsIdle();
	}
	
	/**
	 * @brief Plays the last sequence again
	 * @throws LivingActorException
	 */
	public void Replay()
							throws LivingActorException {
		// Uses the int overload, which refuses to play while recording. If no sequence was ever
		// loaded, it is called with -1.
		PlaySequence(mLastSequenceId);
	}
	
	public void ChangeAvatar (String avatarPath, boolean idleMode, final BoolCompletionHandler boolCompletionHandler) 
									throws LivingActorException {
		// Idle is stopped before the avatar is swapped so no idle motion runs on the outgoing
		// avatar.
		StopIdle();
		Stop();

		if (avatarPath.startsWith("http")) {
			ChangeAvatarFromUrl(avatarPath, idleMode, boolCompletionHandler);
		} else {
			try {
				boolean result =  ChangeAvatarFromAssets(avatarPath, idleMode);
				boolCompletionHandler.completionHandler(result, null);
			} catch (LivingActorException e) {
				boolCompletionHandler.completionHandler(false, e);
			}
		}
	}

	private boolean ChangeAvatarFromAssets (String avatarPath, boolean idleMode) 
								throws LivingActorException {
							
		boolean res = mLivingActorAPIInstance.ChangeAvatar(avatarPath);

		if (!res) {
			return false;
		} else { 
			// The rest pose is played before idle starts, so idle begins from a neutral pose.
			playRestpose();
			if (idleMode) {
				mLivingActorAPIInstance.StartIdle();
			}
			return true;
		}
		
	}
	
	private void ChangeAvatarFromUrl (final String avatarURL
									, final boolean idleMode
									, final BoolCompletionHandler boolCompletionHandler) {
		
		new Thread(new Runnable() {
		    public void run() {
		    	try {
					// The avatar URL is treated as a folder holding data.txt.json, which is cached
					// under LivingActorAvatars/<last URL segment>.
					String avatarPath = avatarURL  +  File.separator + "data.txt.json";
			    	String currentAvatarPath = DownloadFile(avatarPath, LivingActorAPI.sAvatarsDirectory, new File(avatarURL).getName(), "data.txt.json");
	
					// As on the assets path, a failed swap is reported as false.
					if (!mLivingActorAPIInstance.ChangeAvatar(currentAvatarPath)) {
						boolCompletionHandler.completionHandler(false, null);
						return;
					}
					// Pictures with priority 1 are fetched before success is reported; priority 0
					// pictures follow afterwards, so the avatar can show while the rest are still
					// downloading.
					mLivingActorAPIInstance.DownloadPicturesForPriority(avatarURL, 1);
						
					playRestpose();
					if (idleMode) {
						mLivingActorAPIInstance.StartIdle();
					}
	
					boolCompletionHandler.completionHandler(true, null);

					mLivingActorAPIInstance.DownloadPicturesForPriority(avatarURL, 0);

			    } catch (LivingActorException e) {
					boolCompletionHandler.completionHandler(false, e);
			    }
		    }
		}).start();
	}
	
	public String GetCurrentAvatarName()
										throws LivingActorException {
		return mLivingActorAPIInstance.GetCurrentAvatarName();
	}

	public String[] GetAnimationNames()
										throws LivingActorException {
		return mLivingActorAPIInstance.GetCurrentAvatarAnimList();
	}

	/**
	 * @return an array of strings representing the loaded animation names
	 * @throws LivingActorException
	 */
	public String[] GetLoadedAnimationList() throws LivingActorException {
		return mLivingActorAPIInstance.GetLoadedAnimationList();
	}
	
	/**
	 * @brief Gets the XML sequence for the specified sequence ID, from a local file, the assets or the web service
	 * @param sequenceId the ID of the requested sequence
	 * @param intCompletionHandler the completion handler called after the user gets the sequence
	 */
	public void GetXmlSequenceForId (final String sequenceId, final IntCompletionHandler intCompletionHandler) {	
		// Lookup order is: local file first, then the app assets, then the web service. The first
		// two complete synchronously on the caller's thread, while the web service call completes
		// on a new thread.
		if (new File(sequenceId).exists()) {
			try {
				int pSequenceId = mLivingActorAPIInstance.ParseSequenceFromFile(sequenceId);
				intCompletionHandler.completionHandler(pSequenceId, null);
			} catch (LivingActorException e) {
				intCompletionHandler.completionHandler(-1, e);
			}
		} else {
			InputStream input;
			try {
				// The asset is opened only to check that it exists and is closed at once. An
				// IOException here means it is not an asset, and the code falls back to the
				// network.
				input = mAppContext.getAssets().open(sequenceId);
				input.close();
				int pSequenceId = mLivingActorAPIInstance.ParseSequenceFromFile(sequenceId);
				intCompletionHandler.completionHandler(pSequenceId, null);
			} catch (IOException e) {		
				new Thread(new Runnable() {
					public void run () {
						try {
							URL url;
							URLConnection urlConn;
							BufferedReader input;
		
							url = new URL("https://avatar-api.example/AvatarAPI/read");
							String boundary =  MultiPartFormOutputStream.createBoundary();
							urlConn = MultiPartFormOutputStream.createInOutConnection( url, "GET" );
							urlConn.setRequestProperty("Accept", "*/*");
							urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary, null));
							urlConn.setRequestProperty("Connection", "Keep-Alive");
							urlConn.setRequestProperty("Cache-Control", "no-cache");
			
							MultiPartFormOutputStream out = new MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);
							// The project key and the sequence id are sent as multipart fields,
							// even though this request uses GET.
							out.writeField("publicKey", mProjectKey);
							out.writeField("sequenceID", sequenceId);
							out.close();
			
							// Response from the server (code and message)
							input = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			
							String strLine;
							String xml = "";
							while ((strLine = input.readLine()) != null)
							{
								// Lines are joined with "\n", so the parsed text always ends with
								// a newline, whatever line endings the server used.
								xml = xml + strLine + "\n";
						    }
							
							input.close();

							// "." is passed as the base directory for any relative resources named
							// in the server XML.
							int pSequenceId = mLivingActorAPIInstance.ParseSequenceFromData(xml, ".");
					
							// A -1 from the parser reaches the handler with ANIMATION_SEQUENCE_NOT_FOUND.
							if (pSequenceId == -1) {
								intCompletionHandler.completionHandler(pSequenceId
									, new LivingActorException(LivingActorException.ANIMATION_SEQUENCE_NOT_FOUND, "Error when getXmlSequenceForId"));
							} else {
								intCompletionHandler.completionHandler(pSequenceId, null);
							}
						} catch (LivingActorException e) {
							intCompletionHandler.completionHandler(-1, e);
						} catch (Exception e) {
							intCompletionHandler.completionHandler(-1
								, new LivingActorException(LivingActorException.UNKNOWN_ERROR, e.toString()));
						}
					}
				}).start();
			} catch (LivingActorException e1) {
				intCompletionHandler.completionHandler(-1, e1);
			}
		}
	}
	
	/**
	 * @brief Generates a sequence for the text and plays it
	 * @param text
	 * @param voiceId
	 * @param boolCompletionHandler
	 */
	public void TextToSpeechForText	(final String text
									, final String voiceId
									, final BoolCompletionHandler boolCompletionHandler) {
		TextToSpeechPreGenerateSequenceId (text, voiceId, new IntCompletionHandler() {

			@Override
			public void completionHandler(int	sequenceId, LivingActorException exception) {
				// -1 means generation failed; the exception tells why.
				if (sequenceId == -1) {
					try {
						boolCompletionHandler.completionHandler(false, exception);
					} catch (Exception e) {
						boolCompletionHandler.completionHandler(false
								, new LivingActorException(LivingActorException.UNKNOWN_ERROR, e.toString()));
					}
				} else {
					try {
						// Stop runs only after generation succeeds, so a failed request leaves the
						// current playback untouched.
						mLivingActorAPIInstance.Stop();
						boolean isPlaying = mLivingActorAPIInstance.PlaySequence(sequenceId, 0);
						boolCompletionHandler.completionHandler(isPlaying, exception);

					} catch (LivingActorException e) {
						boolCompletionHandler.completionHandler(false, e);
				    } catch (Exception e) {
						boolCompletionHandler.completionHandler(false
								, new LivingActorException(LivingActorException.UNKNOWN_ERROR, e.toString()));
				    }
				}
			}
		});
	}

	
	/**
	 * @brief Asks the web service to generate a sequence for the text
	 * @param text
	 * @param voiceId voice to use, the avatar's TTS voice if null
	 * @param intCompletionHandler
	 */
	public void TextToSpeechPreGenerateSequenceId (final String text
												, final String voiceId
												, final IntCompletionHandler intCompletionHandler) {
		new Thread(new Runnable() {
			public void run () {
				try {
					URL url;
					URLConnection urlConn;
					BufferedReader input;
	
					url = new URL("https://avatar-api.example/AvatarAPI/s2a");
					String boundary =  MultiPartFormOutputStream.createBoundary();
					urlConn = MultiPartFormOutputStream.createInOutConnection( url, "POST" );
					urlConn.setRequestProperty("Accept", "*/*");
					urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary, null));
					urlConn.setRequestProperty("Connection", "Keep-Alive");
					urlConn.setRequestProperty("Cache-Control", "no-cache");
	
					MultiPartFormOutputStream out = new MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);
					out.writeField("publicKey", mProjectKey);
					out.writeField("ttsText", text);
					// A null voiceId falls back to the voice stored at avatar load time, which is
					// "" when the avatar was loaded with the no-voice overload.
					if (voiceId != null) {
						out.writeField("ttsVoiceID", voiceId);
					} else {
						out.writeField("ttsVoiceID", mTTSVoice);
					}
					out.close();
	
					// Response from the server (code and message)
					input = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
	
					String strLine;
					String xml = "";
					while ((strLine = input.readLine()) != null)
					{
						xml = xml + strLine + "\n";
				    }
					
					input.close();
	
					int sequenceId = mLivingActorAPIInstance.ParseSequenceFromData(xml, ".");
			
					if (sequenceId == -1) {
						intCompletionHandler.completionHandler(sequenceId
								, new LivingActorException(LivingActorException.ANIMATION_SEQUENCE_NOT_FOUND, "Error when textToSpeechPreGenerateSequenceId"));
					} else {
						intCompletionHandler.completionHandler(sequenceId, null);
					}
				} catch (LivingActorException e) {
					intCompletionHandler.completionHandler(-1, e);
			    } catch (Exception e) {
					intCompletionHandler.completionHandler(-1
							, new LivingActorException(LivingActorException.UNKNOWN_ERROR, e.toString()));
			    }
			}
		}).start();
	}

	/**
	 * @brief Asks the web service to generate a sequence from an audio file (asset or URL)
	 * @param audioFileURL
	 * @param intCompletionHandler
	 */
	public void GenerateSequenceFromAudioFile (final String audioFileURL, final IntCompletionHandler intCompletionHandler) {
		new Thread(new Runnable() {
			public void run () {
				try {
					URL url;
					URLConnection urlConn;
					BufferedReader input;
	
					url = new URL("https://avatar-api.example/AvatarAPI/s2a");
	
					String boundary =  MultiPartFormOutputStream.createBoundary();
	
					urlConn = MultiPartFormOutputStream.createInOutConnection( url, "POST" );
					urlConn.setRequestProperty("Accept", "*/*");
					urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary, null));
					urlConn.setRequestProperty("Connection", "Keep-Alive");
					urlConn.setRequestProperty("Cache-Control", "no-cache");
	
					MultiPartFormOutputStream out = new MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);
					out.writeField("publicKey", mProjectKey);
	
					byte[] bytes = null;
					
					try {
						// First tries the argument as an asset name; if it is not an asset, bytes
						// stays null and the URL branch below is used.
						InputStream inputStream = mAppContext.getAssets().open(audioFileURL);
						// available() is used as the asset's full size here, so the whole asset is
						// read in one read() call.
						int size = inputStream.available();
						
						bytes = new byte[size];
						inputStream.read(bytes, 0, bytes.length);
						inputStream.close();
					} catch (IOException io) {
						io.printStackTrace();
					}

					if (!audioFileURL.contains("http://") && !audioFileURL.contains("https://")) {
						if (bytes != null) {
							out.writeFile("mp3", "audio/mpeg", audioFileURL, bytes);
						}
					} else {
						out.writeField("mp3Url", audioFileURL);
					}
	
					out.close();
	
					// Response from the server (code and message)
					input = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
	
					String strLine;
					String xml = "";
					while ((strLine = input.readLine()) != null)
					{
						xml = xml + strLine + "\n";
				    }
					
					input.close();
	
					// Relative resources in the returned XML are resolved against the audio file's
					// folder.
					int sequenceId = mLivingActorAPIInstance.ParseSequenceFromData(xml, new File(audioFileURL).getParent());
			
					if (sequenceId == -1) {
						// Unlike the other generators (ANIMATION_SEQUENCE_NOT_FOUND), this one reports a
						// -1 result with its own exception code, SEQUENCE_DOES_NOT_EXIST.
						LivingActorException exception = new LivingActorException(LivingActorException.SEQUENCE_DOES_NOT_EXIST, "Error when generateSequenceFromAudioFile");
						intCompletionHandler.completionHandler(sequenceId, exception);
					} else {
						intCompletionHandler.completionHandler(sequenceId, null);
					}
				} catch (LivingActorException e) {
					intCompletionHandler.completionHandler(-1, e);
				} catch (Exception e) {
					intCompletionHandler.completionHandler(-1
							, new LivingActorException(LivingActorException.UNKNOWN_ERROR, e.toString()));
				}
			}
		}).start();
	}
	
	/**
	 * @brief Asks the web service to generate an animation sequence of the given duration
	 * @param duration
	 * @param intCompletionHandler
	 * @throws LivingActorException
	 */
	public void GenerateAnimationSequenceForDuration (final float duration, final IntCompletionHandler intCompletionHandler) 
									throws LivingActorException {
		new Thread(new Runnable() {
			public void run () {
				try {
					URL url;
					URLConnection urlConn;
					BufferedReader input;
	
					url = new URL("https://avatar-api.example/AvatarAPI/s2a");
					String boundary =  MultiPartFormOutputStream.createBoundary();
					urlConn = MultiPartFormOutputStream.createInOutConnection( url, "POST" );
					urlConn.setRequestProperty("Accept", "*/*");
					urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary, null));
					urlConn.setRequestProperty("Connection", "Keep-Alive");
					urlConn.setRequestProperty("Cache-Control", "no-cache");
	
					MultiPartFormOutputStream out = new MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);
					out.writeField("publicKey", mProjectKey);
					out.writeField("duration", duration);
					out.close();
	
					// Response from the server (code and message)
					input = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
	
					String strLine;
					String xml = "";
					while ((strLine = input.readLine()) != null)
					{
						xml = xml + strLine + "\n";
				    }
					
					input.close();
	
					int sequenceId = mLivingActorAPIInstance.ParseSequenceFromData(xml, ".");
			
					if (sequenceId == -1) {
						intCompletionHandler.completionHandler(sequenceId
								, new LivingActorException(LivingActorException.ANIMATION_SEQUENCE_NOT_FOUND, "Error when generateAnimationSequenceForDuration"));
					} else {
						intCompletionHandler.completionHandler(sequenceId, null);
					}
				} catch (LivingActorException e) {
					intCompletionHandler.completionHandler(-1, e);
				} catch (Exception e) {
					intCompletionHandler.completionHandler(-1
							, new LivingActorException(LivingActorException.UNKNOWN_ERROR, e.toString()));
				}
			}
		}).start();
	}

	/**
	 * @param sequenceId the ID of the sequence in which you want to add the animation
	 * @param animName the animation name
	 * @param timeOffset when to start playing the animation on the sequence (in seconds)
	 * @param duration the duration of the animation (in seconds)
	 * @param removable if once the animation has finished to play, it is deleted or not
	 * @param intCompletionHandler the completion handler that will be called after really adding the animation to the sequence
	 * @throws LivingActorException if anything goes wrong, it is thrown
	 */
	public void AddToSequence (final String sequenceId
							, final String animName
							, final float timeOffset
							, final float duration
							, final boolean removable
							, final IntCompletionHandler intCompletionHandler) 
									throws LivingActorException {		
		// Playback and idle are disabled while the sequence is edited. Only the successful paths
		// re-enable playback.
		mLivingActorAPIInstance.SetEnabledToPlay(false);
		StopIdle();
		// "current" means the sequence the user wants to modify is the last one that was loaded.
		int pSequenceId = mLastSequenceId;
		
		if (sequenceId.compareTo("current") != 0) {
			GetXmlSequenceForId (sequenceId, new IntCompletionHandler() {		
				@Override
				public void completionHandler(int sequenceId, LivingActorException exception) {
					try {
						// When the fetch fails, playback is re-enabled and the handler gets -1.
						if (sequenceId == -1) {
							mLivingActorAPIInstance.SetEnabledToPlay(true);
							intCompletionHandler.completionHandler(-1, exception);
						} else {
							int i =  mLivingActorAPIInstance.AddAnimationToSequence (animName, timeOffset, duration, sequenceId, removable);
							mLivingActorAPIInstance.SetEnabledToPlay(true);
							intCompletionHandler.completionHandler(i, null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			int i =  mLivingActorAPIInstance.AddAnimationToSequence (animName, timeOffset, duration, pSequenceId, removable);
			mLivingActorAPIInstance.SetEnabledToPlay(true);
			intCompletionHandler.completionHandler(i, null);
		}
	}
	
	/**
	 * The value of mIsRecording after the last toggle by recordMicrophone.
	 */
	public boolean isRecording() {
		return mIsRecording;
	}
	
	/**
	 * @brief Starts recording the microphone, or stops it and generates a sequence from the recording
	 * @param firstAnimName
	 * @return the generated sequence id, -1 when recording starts
	 * @throws LivingActorException
	 */
	public int recordMicrophone(String firstAnimName) 
									throws LivingActorException {
		/* Already recording state, with "recording" command
		 * => stop recording, generate sequence from recorded file
		 * 		to be part of the future sequence.
		 */
		if (!mIsRecording) {
			// Idle state is saved only when recording starts, so it can be restored once recording
			// stops.
			mIsIdleMode = mLivingActorAPIInstance.IsIdle();
			mLivingActorAPIInstance.StopIdle();
		}
		int tId = -1;
		if (mIsRecording) {
			// The flag is cleared before StopRecording so that a failure there still leaves the
			// object not recording.
			mIsRecording = false;
			try {
				tId = StopRecording (false, firstAnimName);
			} catch (LivingActorException e) {
				e.printStackTrace();
			}
			
			mLivingActorAPIInstance.SetEnabledToPlay(true);

			if (mIsIdleMode) {
				mLivingActorAPIInstance.StartIdle();
			}
		} else {
		/* Not recording yet, with "recording" command 
		 * => set flag mIsRecording to true, disable playing,
		 * 		and start recording.
		 */
			mLivingActorAPIInstance.SetEnabledToPlay(false);
			// The flag is set before StartRecording; if that throws, the flag, playback and idle
			// are restored and the exception is passed on.
			mIsRecording = true;
			try {
				StartRecording ();
			} catch (LivingActorException e) {
				mIsRecording = false;
				mLivingActorAPIInstance.SetEnabledToPlay(true);
				if (mIsIdleMode) {
					mLivingActorAPIInstance.StartIdle();
				}
				throw e;
			}
		}
		return tId;
	}
	
	/**
	 * @param sequenceId The sequence you want to know the duration off 
	 * @return The sequence duration in seconds
	 * @throws LivingActorException
	 */
	public float GetSequenceDuration(int sequenceId) throws LivingActorException {
		return mLivingActorAPIInstance.GetSequenceDuration(sequenceId);
	}
	
	/**
	 * isBg true stops and discards the recording without generating a sequence. With no active
	 * recorder it returns -1 and changes nothing.
	 */
	private int StopRecording (boolean isBg, String firstAnimName)
										throws LivingActorException {
		if (mMediaRecorder != null){
			mMediaRecorder.stop();
			mMediaRecorder.release();
			mIsRecording = false;
			mMediaRecorder = null;
			if (!isBg) {
				// Builds a sequence from the recorded AAC file starting at 0. The -1 and true
				// arguments are passed through unchanged to LivingActorAPI.
				SetLastSequenceId(mLivingActorAPIInstance.GetGeneratedSequenceFromLocalAudioFile
							(mAppContext.getFileStreamPath(mRecordedFile).getAbsolutePath()
								, 0
								, -1
								, true));
				
				int i = -1;
				try {
					// Adds firstAnimName to the new sequence. A failure leaves i at -1 and keeps
					// the generated sequence.
					i =  mLivingActorAPIInstance.AddAnimationToSequence 
							(firstAnimName, 0, -1, mLastSequenceId, true);
				} catch (LivingActorException e) {
				}
				
				if (i != -1) {
					// If adding the animation yields a new id, that id replaces the generated one,
					// and the generated sequence is deleted.
					SetLastSequenceId(i);
				}
				
				mLivingActorAPIInstance.SetEnabledToPlay(true);
				return mLastSequenceId;
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}
	
	private void StartRecording ()
							throws LivingActorException {
		// Does nothing if a recorder already exists, so a second start keeps the first recording
		// running.
		if (mMediaRecorder == null) {
			try {
				mMediaRecorder = new MediaRecorder();
				
				// The MediaRecorder setters must run in this order: source, format, file, encoder,
				// then prepare and start. Any other order throws IllegalStateException.
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// Set audio source
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mMediaRecorder.setOutputFile(mAppContext.getFileStreamPath(mRecordedFile).getAbsolutePath());
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				mMediaRecorder.prepare();
				mMediaRecorder.start();
			} catch (Exception e) {
				// Any recorder setup failure releases the recorder and is reported as
				// ERROR_RECORDING_MICROPHONE.
				if (mMediaRecorder != null) {
					mMediaRecorder.release();
					mMediaRecorder = null;
				}
				throw new LivingActorException(LivingActorException.ERROR_RECORDING_MICROPHONE, e.getMessage());
			}
		}
	}

	public void PlaySequence (int sequenceId)
							throws LivingActorException {
		// Playing is refused while the microphone is recording, with CANNOT_PLAY_WHEN_RECORDING.
		if (mIsRecording) {
			throw new LivingActorException(LivingActorException.CANNOT_PLAY_WHEN_RECORDING
					, "Error when trying to play sequence, currently recording microphone.");
		}
		mLivingActorAPIInstance.Stop();
		SetLastSequenceId(sequenceId);

		mLivingActorAPIInstance.PlaySequence(sequenceId, 0);
	}
	
	private void LoadAvatarInView (final URL avatarURL
								, final boolean idleMode
								, final boolean enableTouchEvents
								, final BoolCompletionHandler boolCompletionHandler)
			throws LivingActorException {
		
		new Thread(new Runnable() {
		    public void run() {		
				try 
				{
					// Same layout as ChangeAvatarFromUrl: data.txt.json is fetched from the avatar
					// folder URL and cached under its last path segment.
					String avatarPath = avatarURL.toString() + File.separator + "data.txt.json";
					String currentAvatarPath = DownloadFile (avatarPath, LivingActorAPI.sAvatarsDirectory, new File(avatarURL.getPath()).getName(), "data.txt.json");

					// A failed load is reported as false.
					if (!mLivingActorAPIInstance.LoadInFrame
												(mBgImageFile
												,currentAvatarPath
												,enableTouchEvents)) {
						boolCompletionHandler.completionHandler(false, null);
						return;
					}
					
					mLivingActorAPIInstance.DownloadPicturesForPriority(avatarURL.toString(), 1);

					playRestpose ();
					if (idleMode) {
						mLivingActorAPIInstance.StartIdle();
					}

					// Success is reported before the priority 0 pictures are downloaded, so the
					// handler runs while downloads are still going on.
					boolCompletionHandler.completionHandler(true, null);

					mLivingActorAPIInstance.DownloadPicturesForPriority(avatarURL.toString(), 0);
				
				} catch (LivingActorException e) {
					boolCompletionHandler.completionHandler(false, e);
				}
		    }
		}).start();
	}

	private boolean LoadAvatarInView (String avatarPath
									, boolean idleMode
									, boolean enableTouchEvents) throws LivingActorException {
		boolean res = mLivingActorAPIInstance.LoadInFrame	(mBgImageFile
															,avatarPath
															,enableTouchEvents);
			
		if (!res) {
			return false;
		} else {
			playRestpose ();
			if (idleMode) {
				mLivingActorAPIInstance.StartIdle();
			}
			return true;
		}
	}
	
	public void Release() {
		mLivingActorAPIInstance.Release();
	}
	
	/**
	 * Assumes every avatar has an animation named "Restpose".
	 */
	private void playRestpose () throws LivingActorException {
		mLivingActorAPIInstance.PlayAnimation("Restpose");
	}
	
	public void ChangeProjectKey (String projectKey) {
		mProjectKey = projectKey;
	}
	
	public String[] GetAvailableAvatars() {
		return mLivingActorAPIInstance.GetAvailableAvatars();
	}

	public boolean CleanDirectoryForAvatar(String name) {
		return mLivingActorAPIInstance.CleanAvatarDirectory(name);
	}

	public void ResizeView (int newWidth, int newHeight) throws LivingActorException {
		mLivingActorAPIInstance.resizeView(newWidth, newHeight);
	}

	public void ResizeAvatar(int newWidth, int newHeight) throws LivingActorException {
		mLivingActorAPIInstance.resizeAvatar(newWidth, newHeight);
	}
	
	public int GetControllerId() throws LivingActorException {
		return mLivingActorAPIInstance.GetControllerId();
	}
	
	public void SetAvatarPosition(float x, float y) throws LivingActorException {
		mLivingActorAPIInstance.SetAvatarPosition (x, y);
	}
	
	public String GetWhiteboardContent (int sequenceId) throws LivingActorException {
		return mLivingActorAPIInstance.GetWhiteboardContent(sequenceId);
	}
	
	public float GetWhiteboardTimeOffset(int sequenceId) throws LivingActorException {
		return mLivingActorAPIInstance.GetWhiteboardTimeOffset(sequenceId);
	}
	
	public String GetWhiteboardRecall(int sequenceId) throws LivingActorException {
		return mLivingActorAPIInstance.GetWhiteboardRecall(sequenceId);
	}
	
	public String GetWhiteboardTitle(int sequenceId) throws LivingActorException {
		return mLivingActorAPIInstance.GetWhiteboardTitle(sequenceId);
	}
	
	public String GetWhiteboardDialog(int sequenceId) throws LivingActorException {
		return mLivingActorAPIInstance.GetWhiteboardDialog(sequenceId);
	}
	
	public String GetWhiteboardScript(int sequenceId) throws LivingActorException {
		return mLivingActorAPIInstance.GetWhiteboardScript(sequenceId);
	}
	
	public Map<Float, String> GetWhiteboardTimers(int sequenceId) throws LivingActorException {
		return mLivingActorAPIInstance.GetWhiteboardTimers(sequenceId);
	}
	
	/**
	 * @brief Downloads a file into the application's private directory
	 * @param urlPath
	 * @param destDirectory
	 * @param avatarName optional subdirectory, may be null
	 * @param destFile
	 * @return the absolute path of the downloaded file
	 * @throws LivingActorException
	 */
	private String DownloadFile (String urlPath, String destDirectory, String avatarName, String destFile) throws LivingActorException {
		String downloadedFilePath;

		try {
			String boundary = MultiPartFormOutputStream.createBoundary();
			URLConnection urlConn = MultiPartFormOutputStream.createInConnection( new URL(urlPath), "GET" );
			urlConn.setRequestProperty("Accept", "*/*");
			urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary, null));
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("Cache-Control", "no-cache");
			InputStream inputStream = urlConn.getInputStream();
			File dir = mAppContext.getDir(destDirectory, Context.MODE_PRIVATE);

			// A non-null avatarName adds one subfolder level, for example
			// app_LivingActorAvatars/<avatarName>/data.txt.json. mkdir() fails quietly if the
			// folder already exists, which is the normal case on a reload.
			if (avatarName != null) {
				dir = new File(dir.getAbsolutePath() + File.separator + avatarName);
				dir.mkdir();
			}
			File newFile = new File(dir.getAbsolutePath() + File.separator + destFile);
			// createNewFile() leaves an existing file in place, and the FileOutputStream below
			// truncates it, so a repeated download overwrites the earlier copy.
			newFile.createNewFile();
			BufferedOutputStream outBuffer = new BufferedOutputStream(new FileOutputStream(newFile));

			// available() only gives what can be read without blocking, not the file length, so it
			// sets the chunk size only. The loop below still reads until end of stream.
			int size = inputStream.available();
			// a zero-length buffer would make read() return 0 forever
			if (size <= 0) {
				size = 8192;
			}
			// Starts at 1 so the loop body runs at least once; the loop ends only when read()
			// returns -1.
			int readBytes = 1;
			while (readBytes >= 0) {
				byte[] bytes = new byte[size];
				readBytes = inputStream.read(bytes, 0, bytes.length);
				if (readBytes < 0) {
					break;
				}
				// Writes only readBytes bytes, because a read can fill part of the buffer.
				outBuffer.write(bytes, 0, readBytes);
			}

			// Cleanup
			inputStream.close();
			outBuffer.close();
			downloadedFilePath = newFile.getAbsolutePath();
		} catch (MalformedURLException mue) {
			throw new LivingActorException(LivingActorException.CANNOT_DOWNLOAD_FILE, mue.toString());
		} catch (FileNotFoundException e) {
			throw new LivingActorException(LivingActorException.CANNOT_DOWNLOAD_FILE, e.toString());
		} catch (IOException e) {
			throw new LivingActorException(LivingActorException.CANNOT_DOWNLOAD_FILE, e.toString());
		} catch (Exception e) {
			throw new LivingActorException(LivingActorException.CANNOT_DOWNLOAD_FILE, e.toString());
		}
		return downloadedFilePath;
	}
	
	/**
	 * Frees the previous sequence whenever the id changes, so only the newest sequence stays
	 * loaded through this wrapper. Passing the current id again does nothing, which keeps it from
	 * deleting the sequence it is about to keep. With mLastSequenceId at -1, DeleteSequence(-1) is
	 * still called once.
	 */
	private void SetLastSequenceId(int lastSequenceId) {
		if (mLastSequenceId != lastSequenceId) {
			// The old sequence is deleted before the new id is stored; swapping these two lines
			// would delete the sequence just loaded.
			DeleteSequence(mLastSequenceId);
			mLastSequenceId = lastSequenceId;
		}
	}
}
