/*
 * Reads every stored podcast from Realm into GenericPodcast copies and lists them by label.
 * Tapping a row records that podcast's URL as the selection in BrandedApplication and sends a play
 * action to PodcastService. BrandedApplication.getSelectedPodcast can later turn that URL back
 * into a podcast.
 */
package com.quarotor.branded;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/**
 * The podcasts screen (app://podcasts): the stored podcasts; a tap selects one and plays it.
 */
public class PodcastsFragment extends BrandedFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_podcasts, container, false);

        // Kept in step with names: index i of names labels podcasts.get(i), so a click position
        // picks the right podcast.
        final List<GenericPodcast> podcasts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        for (Podcast podcast : realm.where(Podcast.class).findAll()) {
            // Copies stay usable after the Realm is closed below, which the click handler needs.
            GenericPodcast genericPodcast = new GenericPodcast(podcast);
            podcasts.add(genericPodcast);
            // With show "Morning" and title "Ep 3" the row reads "Morning: Ep 3"; with an empty
            // show it reads "Ep 3".
            names.add(genericPodcast.getShow().isEmpty() ? genericPodcast.getTitle() : genericPodcast.getShow() + ": " + genericPodcast.getTitle());
        }
        realm.close();

        ListView podcastsListView = parentView.findViewById(R.id.podcastsListView);
        podcastsListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        podcastsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(podcasts.get(position));
            }
        });
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle("Podcasts");
    }

    private void play(GenericPodcast podcast) {
        // The selection is set before the play action is sent, so it is in place when the service
        // receives it.
        BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
        Intent serviceIntent = new Intent(getActivity(), PodcastService.class);
        serviceIntent.setAction(PodcastService.ACTION_PLAYER_PLAY);
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }
}
