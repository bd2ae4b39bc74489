/*
 * The merge runs in three steps. Each input is parsed with mp4parser and its tracks are bucketed
 * by handler. One AppendTrack per bucket forms a new Movie, which DefaultMp4Builder serializes to
 * the output path.
 */
package com.selnolix.securityphone.utils;

import android.content.Context;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AWMp4ParserHelper {
    /**
     * Joins the mp4 segments, in order, into one mp4 at outPath: the tracks of each kind (video,
     * sound, ...) are appended one after another.
     */
    public static void mergeVideo(List<String> videoPaths, String outPath, Context context) throws IOException {
        // LinkedHashMap keeps the order in which kinds first appear. If the first file holds video
        // then sound, the output holds them in that order.
        Map<String, List<Track>> tracks = new LinkedHashMap<>();
        for (String path : videoPaths) {
            for (Track track : MovieCreator.build(path).getTracks()) {
                // The handler is the track kind, for example vide or soun. Tracks sharing one end
                // up in the same list.
                List<Track> sameKind = tracks.get(track.getHandler());
                if (sameKind == null) {
                    sameKind = new ArrayList<>();
                    tracks.put(track.getHandler(), sameKind);
                }
                sameKind.add(track);
            }
        }
        Movie movie = new Movie();
        for (List<Track> sameKind : tracks.values()) {
            // Each AppendTrack plays its tracks back to back in input order, so segment 1's video
            // is followed by segment 2's.
            movie.addTrack(new AppendTrack(sameKind.toArray(new Track[0])));
        }
        Container container = new DefaultMp4Builder().build(movie);
        // try-with-resources closes the stream even when writing throws. A file already at outPath
        // is overwritten.
        try (FileOutputStream out = new FileOutputStream(outPath)) {
            container.writeContainer(out.getChannel());
        }
    }
}
