// Stand-in for the avatar engine's native bridge (a native C++ engine, not rebuilt here): plain bodies.
// The licence check always refuses: no licence is had here, so every avatar job ends at that refusal.
package com.selsator.nativeengine;

import android.content.res.AssetManager;

import com.selsator.webserviceapi.LivingActorException;

import java.util.HashMap;
import java.util.Map;

public class LA_NativeEngineConversion {
    public static void CheckLicenseValidity(String licensePath, String packageName, String vendor, String product, String version) throws LivingActorException { throw new LivingActorException(LivingActorException.INVALID_LICENSE, "No valid licence for " + packageName); }
    public static int InitController(AssetManager assets, String dataJsonPath, String avatarDir, boolean touch) throws LivingActorException { return -1; }
    public static int InitPlayer(int controllerId) throws LivingActorException { return -1; }
    public static void SetEnabledToPlay(int playerId, boolean enabled) throws LivingActorException {}
    public static boolean Stop(int playerId) throws LivingActorException { return false; }
    public static void Release(int controllerId, int playerId) throws LivingActorException {}
    public static void SetAvatarPosition(int playerId, float x, float y) throws LivingActorException {}
    public static void ResizeAvatar(int playerId, float width, float height) throws LivingActorException {}
    public static void ResizeView(int playerId, float width, float height) throws LivingActorException {}
    public static boolean PlaySequence(int playerId, int sequenceId, float timeOffset) throws LivingActorException { return false; }
    public static boolean PlayAnimation(int playerId, String animName) throws LivingActorException { return false; }
    public static boolean PlayAnimation(int playerId, String animName, int frameNb, int lipsNb, boolean speaking) throws LivingActorException { return false; }
    public static boolean DeleteSequence(int controllerId, int sequenceId) throws LivingActorException { return false; }
    public static boolean Pause(int playerId) throws LivingActorException { return false; }
    public static boolean Resume(int playerId) throws LivingActorException { return false; }
    public static boolean Mute(int playerId) throws LivingActorException { return false; }
    public static boolean Unmute(int playerId) throws LivingActorException { return false; }
    public static boolean IsMute(int playerId) throws LivingActorException { return false; }
    public static boolean IsPlaying(int playerId) throws LivingActorException { return false; }
    public static boolean IsPaused(int playerId) throws LivingActorException { return false; }
    public static int GetRemainingPlayingTime(int playerId) throws LivingActorException { return -1; }
    public static boolean PlayIdle(int playerId) throws LivingActorException { return false; }
    public static String GetWhiteboardContent(int controllerId, int sequenceId) throws LivingActorException { return null; }
    public static float GetWhiteboardTimeOffset(int controllerId, int sequenceId) throws LivingActorException { return 0f; }
    public static String GetWhiteboardRecall(int controllerId, int sequenceId) throws LivingActorException { return null; }
    public static String GetWhiteboardTitle(int controllerId, int sequenceId) throws LivingActorException { return null; }
    public static String GetWhiteboardDialog(int controllerId, int sequenceId) throws LivingActorException { return null; }
    public static String GetWhiteboardScript(int controllerId, int sequenceId) throws LivingActorException { return null; }
    public static Map<Float, String> GetWhiteboardTimers(int controllerId, int sequenceId) throws LivingActorException { return new HashMap<>(); }
    public static boolean ChangeAvatar(AssetManager assets, int controllerId, int playerId, String dataJsonPath, String avatarDir) throws LivingActorException { return false; }
    public static String GetCurrentAvatarName(int controllerId) throws LivingActorException { return null; }
    public static String[] GetCurrentAvatarAnimList(int controllerId) throws LivingActorException { return new String[0]; }
    public static String[] GetCurrentAvatarIdleList(int controllerId) throws LivingActorException { return new String[0]; }
    public static int GetCurrentAvatarWidth(int controllerId) throws LivingActorException { return -1; }
    public static int GetCurrentAvatarHeight(int controllerId) throws LivingActorException { return -1; }
    public static String GetAvatarDirectory(int controllerId) throws LivingActorException { return null; }
    public static String[] GetCurrentAvatarLoadedAnimationList(int controllerId) throws LivingActorException { return new String[0]; }
    public static boolean ChangeBackground(int playerId, String picture, boolean fixed, boolean forceRestart) throws LivingActorException { return false; }
    public static int CreateNewSequence(int controllerId) throws LivingActorException { return -1; }
    public static void ComputeAutoSequence(int controllerId, float timeOffset, float duration, String audioPath, int sequenceId, boolean finished, float threshold) throws LivingActorException {}
    public static void AddActorElementToSequence(int controllerId, int sequenceId, float timeOffset, float duration, String stateFrom, String stateTo) throws LivingActorException {}
    public static void AddVoiceElementToSequence(int controllerId, int sequenceId, float timeOffset, float duration, String audioPath) throws LivingActorException {}
    public static void AddLipsElementToSequence(int controllerId, int sequenceId, float timeOffset, float duration) throws LivingActorException {}
    public static void IntegrateLipsElements(int controllerId, int sequenceId) throws LivingActorException {}
    public static int AddAnimationTosequence(int controllerId, String animName, float timeOffset, float duration, int sequenceId, boolean removable) throws LivingActorException { return -1; }
    public static int GetGeneratedSequenceFromLocalAudioFile(int controllerId, String audioPath, float timeOffset, float duration, boolean finished) throws LivingActorException { return -1; }
    public static float GetSequenceDuration(int controllerId, int sequenceId) throws LivingActorException { return 0f; }
    public static boolean StartRecording(int controllerId, String file) throws LivingActorException { return false; }
    public static boolean StopRecording(int controllerId, String file) throws LivingActorException { return false; }
    public static String[] GetCurrentAvatarAnimationNames(int controllerId, int priority) throws LivingActorException { return new String[0]; }
    public static String[] GetCurrentAvatarAnimationFiles(int controllerId, String animName) throws LivingActorException { return new String[0]; }
    public static void SetAnimationLoaded(int controllerId, String animName) throws LivingActorException {}
}
