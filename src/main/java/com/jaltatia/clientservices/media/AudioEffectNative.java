package com.jaltatia.clientservices.media;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

/**
 *
 * AudioEffectNative  main logic for enable/disabling audio effects (noise suppressor &
 * echo cancellation) on the microphone path based on the android API availability.
 */
class AudioEffectNative extends Logger {

    /**
     * -1 means no capture session; every start method then does nothing and returns false.
     */
    private int mSessionId;
    private AcousticEchoCanceler mEchoCanceller;
    private AutomaticGainControl mAutomaticGainControl;
    private NoiseSuppressor mNoiseSuppressor;

    /**
     * Constructor
     *
     */
    AudioEffectNative() {
        mSessionId = -1;
        mEchoCanceller = null;
        mAutomaticGainControl = null;
        mNoiseSuppressor = null;
        logD("startup");
    }

    /**
     * destructor
     */
    public void shutdown() {
        logD("shutdown");
        // Clearing the session id first means start calls after shutdown return false until
        // setAudioSessionId supplies a new id.
        mSessionId = -1;
        stop();
    }

    /**
     * record session id (port) call it before stop and/or start functions
     * @param sessionId audio capture port
     */
    public void setAudioSessionId(int sessionId) {
        logD(": " + sessionId);

        // Effects belong to one session, so a changed id releases them; they are not restarted
        // here, and the caller must call the start methods again. The same id leaves running
        // effects untouched.
        if (mSessionId != sessionId) {
            // new session. cleanup last one
            mSessionId = sessionId;
            stop();
        }
    }

    /**
     * disable all audio effects
     */
    public void stop() {
        // With nothing running this does nothing, since each stop method skips a null effect.
        logD("");
        stopAutomaticGainControl();
        stopNoiseSuppression();
        stopEchoCancellation();
    }

    /**
     * check if android api audio effects are supported
     */
    public boolean deviceSupportsAudioEffects() {
        // The effect classes used here were added to Android in Jelly Bean (API 16), so older
        // devices report no support.
        return WebRtcAudioUtils.runningOnJellyBeanOrHigher();
    }

    /**
     * check if android api AutomaticGainControl is supported (created)
     */
    public boolean hasAutomaticGainControl() {
        boolean bResult = (deviceSupportsAudioEffects() && WebRtcAudioEffects.canUseAutomaticGainControl());
        logI("= " + bResult);
        return bResult;
    }

    /**
     * enable android API AutomaticGainControl
     */
    public synchronized boolean startAutomaticGainControl() {
        boolean bEnabled = false;
        if (hasAutomaticGainControl() && mSessionId != -1) {
            // An effect object already created for this session is reused and only re-enabled.
            if (mAutomaticGainControl == null) {
                try {
                    logD("creating native object");
                    mAutomaticGainControl = AutomaticGainControl.create(mSessionId);
                }
                catch (Exception e) {
                    logE("creating native object exception " + e);
                    mAutomaticGainControl = null;
                }
            }
            if (mAutomaticGainControl != null) {
                logI("");
                int iResult = mAutomaticGainControl.setEnabled(true);
                if (iResult == AudioEffect.SUCCESS) {
                    bEnabled = true;
                }
                else {
                    logE("hardware failure code: " + iResult);
                }
            }
            else {
                logE("hardware unavailable");
            }

            // Any failure goes through stop so the effect object is not kept, and the method
            // returns false.
            if (!bEnabled) {
                // failed. clean native object
                stopAutomaticGainControl();
            }
        }
        return bEnabled;
    }

    /**
     * disable android API Automatic Gain Control
     */
    public synchronized boolean stopAutomaticGainControl() {
        boolean bDisabled = false;
        // Returns true only when disabling reported success; the effect is released and the field
        // cleared either way, so the next start creates a new object.
        if (mAutomaticGainControl != null) {
            logI("");
            int iResult = mAutomaticGainControl.setEnabled(false);
            if (iResult == AudioEffect.SUCCESS) {
                bDisabled = true;
            }
            else {
                logE("hardware failure code: " + iResult);
            }
            mAutomaticGainControl.release();
            mAutomaticGainControl = null;
        }
        return bDisabled;
    }

    /**
     * check if android api Acoustic Echo Cancellation is supported (created)
     */
    public boolean hasEchoCancellation() {
        boolean bResult = (deviceSupportsAudioEffects() && WebRtcAudioEffects.canUseAcousticEchoCanceler());
        logI("= " + bResult);
        return bResult;
    }

    /**
     * enable android API Acoustic Echo Cancellation
     */
    public synchronized boolean startEchoCancellation() {
        boolean bEnabled = false;
        if (hasEchoCancellation() && mSessionId != -1) {
            // Same create, enable and cleanup sequence as the gain control path.
            if (mEchoCanceller == null) {
                try {
                    logD("creating native object");
                    mEchoCanceller = AcousticEchoCanceler.create(mSessionId);
                }
                catch (Exception e) {
                    logE("creating native object exception " + e);
                    mEchoCanceller = null;
                }
            }
            if (mEchoCanceller != null) {
                logI("");
                int iResult = mEchoCanceller.setEnabled(true);
                if (iResult == AudioEffect.SUCCESS) {
                    bEnabled = true;
                }
                else {
                    logE("hardware failure code: " + iResult);
                }
            }
            else {
                logE("hardware unavailable");
            }

            if (!bEnabled) {
                //failed. clean native object
                stopEchoCancellation();
            }
        }
        return bEnabled;
    }

    /**
     * disable android API Acoustic Echo Cancellation
     */
    public synchronized boolean stopEchoCancellation() {
        boolean bDisabled = false;
        if (mEchoCanceller != null) {
            logI("");
            int iResult = mEchoCanceller.setEnabled(false);
            if (iResult == AudioEffect.SUCCESS) {
                bDisabled = true;
            }
            else {
                logE("hardware failure code: " + iResult);
            }
            mEchoCanceller.release();
            mEchoCanceller = null;
        }
        return bDisabled;
    }
    /**
    * check if android api Noise Suppression is supported (created)
    */
    public boolean hasNoiseSuppression() {
        boolean bResult = (deviceSupportsAudioEffects() && WebRtcAudioEffects.canUseNoiseSuppressor());
        logI("= " + bResult);
        return bResult;
    }

    /**
     * enable android API Noise Suppressor
     */
    public synchronized boolean startNoiseSuppression() {
        boolean bEnabled = false;
        if (hasNoiseSuppression() && mSessionId != -1) {
            // Same create, enable and cleanup sequence as the gain control path.
            if (mNoiseSuppressor == null) {
                try {
                    logD("creating native object");
                    mNoiseSuppressor = NoiseSuppressor.create(mSessionId);
                }
                catch (Exception e) {
                    logE("creating native object exception " + e);
                    mNoiseSuppressor = null;
                }
            }
            if (mNoiseSuppressor != null) {
                logI("");
                int iResult = mNoiseSuppressor.setEnabled(true);
                if (iResult == AudioEffect.SUCCESS) {
                    bEnabled = true;
                }
                else {
                    logE("hardware failure code: " + iResult);
                }
            }
            else {
                logE("hardware unavailable");
            }

            if (!bEnabled) {
                // failed. clean native object
                stopNoiseSuppression();
            }
        }
        return bEnabled;
    }

    /**
     * disable android API Noise Suppressor
     */
    public synchronized boolean stopNoiseSuppression() {
        boolean bDisabled = false;
        if (mNoiseSuppressor != null) {
            logI("");
            int iResult = mNoiseSuppressor.setEnabled(false);
            if (iResult == AudioEffect.SUCCESS) {
                bDisabled = true;
            }
            else {
                logE("hardware failure code: " + iResult);
            }
            mNoiseSuppressor.release();
            mNoiseSuppressor = null;
        }
        return bDisabled;
    }
}
