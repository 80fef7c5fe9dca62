/*
 * Shows a voice search overlay that starts a speech recognizer as soon as its view is created and
 * shows partial text as it arrives. On a final result it runs a Google search for the first
 * hypothesis and pops the back stack. SpeechRecognitionListener calls back into the
 * package-private recognizer and intent fields and the public callback methods. The recognizer
 * lives from onCreateView to onDestroyView. A restart button listens again, and tapping the
 * background removes the fragment.
 */
package com.welrifen.search.speech;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrifen.search.R;
import com.welrifen.search.model.searchresult.WebSearchSuggestion;

import java.util.ArrayList;

public class VoiceSearchFragment extends Fragment {
    protected Context context;
    SpeechRecognizer speechRecognizer;
    Intent speechRecognitionIntent;
    private TextView speechView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // A new recognizer is made for each created view, bound to the current activity.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        speechRecognitionIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Partial results are requested so onPartialSpeechResults fires while the user speaks; up
        // to 10 hypotheses may come back.
        speechRecognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        speechRecognitionIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        speechRecognitionIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
        SpeechRecognitionListener speechRecognitionListener = new SpeechRecognitionListener(this);
        speechRecognizer.setRecognitionListener(speechRecognitionListener);


        View view = inflater.inflate(R.layout.voice_search_layout, container, false);
        speechView = (TextView) view.findViewById(R.id.speech);

        View reListenButton = view.findViewById(R.id.mic_restart_button);
        reListenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startListening();
            }
        });
        View.OnClickListener overlayOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };
        //taps outside of the dialog dismiss it
        View bg = view.findViewById(R.id.bg);
        bg.setOnClickListener(overlayOnClickListener);
        // Listening starts at once, before the view is returned.
        startListening();
        return view;


    }

    @Override
    public void onDestroyView() {
        // The recognizer made for this view stops, so no results reach a removed fragment.
        speechRecognizer.destroy();
        super.onDestroyView();
    }

    private void dismiss() {
        this.getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Returns false here, so the listener never restarts after results or errors unless a subclass
     * overrides this.
     */
    public boolean isContinueListening() {
        return false;
    }

    public void onVoiceLevelChanged() {

    }

    /**
     * Uses the first hypothesis, which is the top-ranked one; the listener calls this only with a
     * non-empty list.
     */
    public void onSpeechResults(ArrayList<String> spokenWords) {
        speechView.setText(spokenWords.get(0));
        WebSearchSuggestion.searchGoogle(getActivity(), spokenWords.get(0));
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * The scores are not passed in, so scored results are handled the same as plain ones.
     */
    public void onSpeechResultsWithScores(ArrayList<String> spokenWords) {
        onSpeechResults(spokenWords);
    }

    public void onPartialSpeechResults(ArrayList<String> spokenWords) {
        speechView.setText(spokenWords.get(0));
    }


    void startListening() {
        speechRecognizer.startListening(speechRecognitionIntent);
    }
}
