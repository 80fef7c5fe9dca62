/*
 * Passes speech recognizer callbacks to a VoiceSearchFragment: voice level changes, partial text
 * and final results. After results, and after most errors, it restarts listening when the fragment
 * asks for continued listening. Callbacks it does not need are left empty.
 */
package com.welrifen.search.speech;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public class SpeechRecognitionListener implements RecognitionListener {
    private VoiceSearchFragment voiceSearchFragment;

    public SpeechRecognitionListener(VoiceSearchFragment voiceSearchFragment) {

        this.voiceSearchFragment = voiceSearchFragment;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // Only signals that the level changed; the rmsdB value is not passed on.
        voiceSearchFragment.onVoiceLevelChanged();

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(int error) {
        // A busy recognizer is ignored with no restart. Missing permission crashes with a
        // RuntimeException. Any other error restarts listening only when isContinueListening is
        // true.
        switch (error) {
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:

                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                throw new RuntimeException("ERROR_INSUFFICIENT_PERMISSIONS");

            default:
                if (voiceSearchFragment.isContinueListening()) {
                    voiceSearchFragment.speechRecognizer.startListening(voiceSearchFragment.speechRecognitionIntent);
                }
                break;
        }
    }

    @Override
    public void onResults(Bundle results) {
        if (results != null) {
            float[] confidenceScores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
            ArrayList<String> spokenWords = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (spokenWords != null && spokenWords.size() > 0) {
                // Results with confidence scores go through onSpeechResultsWithScores instead.
                if (confidenceScores != null) {
                    voiceSearchFragment.onSpeechResultsWithScores(spokenWords);
                } else {
                    voiceSearchFragment.onSpeechResults(spokenWords);
                }
            }
        }
        // The restart check runs even when results were null or empty.
        if (voiceSearchFragment.isContinueListening()) {
            voiceSearchFragment.speechRecognizer.startListening(voiceSearchFragment.speechRecognitionIntent);
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        if (partialResults != null) {
            ArrayList<String> spokenWords = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Only non-empty lists are passed on, so the fragment can read index 0.
            if (spokenWords != null && spokenWords.size() > 0) {
                voiceSearchFragment.onPartialSpeechResults(spokenWords);
            }
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }
}
