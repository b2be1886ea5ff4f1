/*
 * Parcelable description of a playable audio item backed by either a local file or a remote URL,
 * with an optional lyric file path and lyric text. The lyric text is parsed lazily into a cached
 * list of LrcSentence entries, and every selection flag is cleared on each request. Equality and
 * hashing use only the display name, local path and remote URL. A parcel carries the five string
 * fields in a fixed order but not the parsed sentences.
 */
package com.dalranix.core.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PlayAudio implements Parcelable {

    private String display;
    private String localPath;
    private String localLrc;
    private String lrcContent;
    private String remoteUrl;
    private ArrayList<LrcSentence> sentences;

    /**
     * Builds an item for a local file; remoteUrl stays null.
     */
    public static PlayAudio LocalPlayAudio(String display, String path) {
        PlayAudio pa = new PlayAudio();
        pa.setDisplay(display);
        pa.setLocalPath(path);
        return pa;
    }

    /**
     * Builds an item for a remote stream; localPath stays null.
     */
    public static PlayAudio RemotePlayAudio(String display, String url) {
        PlayAudio pa = new PlayAudio();
        pa.setDisplay(display);
        pa.setRemoteUrl(url);
        return pa;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getLocalLrc() {
        return localLrc;
    }

    public void setLocalLrc(String localLrc) {
        this.localLrc = localLrc;
    }


    public String getLrcContent() {
        return lrcContent;
    }

    public void setLrcContent(String lrcContent) {
        this.lrcContent = lrcContent;
    }

    /**
     * Lyric fields are ignored, so two items for the same source with different lyrics compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlayAudio)) return false;

        PlayAudio playAudio = (PlayAudio) o;

        if (display != null ? !display.equals(playAudio.display) : playAudio.display != null)
            return false;
        if (localPath != null ? !localPath.equals(playAudio.localPath) : playAudio.localPath != null)
            return false;
        return !(remoteUrl != null ? !remoteUrl.equals(playAudio.remoteUrl) : playAudio.remoteUrl != null);

    }

    /**
     * Mixes the same three fields as equals, with null counting as 0, so equal items hash alike.
     */
    @Override
    public int hashCode() {
        int result = display != null ? display.hashCode() : 0;
        result = 31 * result + (localPath != null ? localPath.hashCode() : 0);
        result = 31 * result + (remoteUrl != null ? remoteUrl.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in createFromParcel; the sentence cache is not
     * written and is rebuilt from lrcContent after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(display);
        dest.writeString(localPath);
        dest.writeString(localLrc);
        dest.writeString(lrcContent);
        dest.writeString(remoteUrl);
    }

    public static final Parcelable.Creator<PlayAudio> CREATOR = new Parcelable.Creator<PlayAudio>() {
        @Override
        public PlayAudio createFromParcel(Parcel source) {
            PlayAudio playAudio = new PlayAudio();
            playAudio.display = source.readString();
            playAudio.localPath = source.readString();
            playAudio.localLrc = source.readString();
            playAudio.lrcContent = source.readString();
            playAudio.remoteUrl = source.readString();
            return playAudio;
        }

        @Override
        public PlayAudio[] newArray(int size) {
            return new PlayAudio[size];
        }
    };


    /**
     * Parses lrcContent only on the first call, one candidate sentence per line, and caches the
     * result. If lrcContent is null, split throws, the trace is printed and a fresh empty list is
     * returned without caching.
     */
    public List<LrcSentence> getLrcSentences() {
        try {
            if (this.sentences == null) {
                ArrayList<LrcSentence> sentences = new ArrayList<>();
                String content = this.getLrcContent();
                String[] array = content.split("\n");
                for (String text : array) {
                    // Lines are split on the pipe character: "a|b" becomes LrcSentence("a", "b",
                    // ""), "a|b|c" keeps all three parts, and lines with any other part count or a
                    // first part of "headline" or "question" are skipped.
                    String[] sarray = text.split("\\|");
                    if ((sarray.length == 2 || sarray.length == 3) &&
                            "headline".equals(sarray[0]) == false && "question".equals(sarray[0]) == false)
                        if (sarray.length == 2) {
                            sentences.add(new LrcSentence(sarray[0], sarray[1], ""));
                        } else {
                            sentences.add(new LrcSentence(sarray[0], sarray[1], sarray[2]));

                        }
                }
                this.sentences = sentences;
            }
            // The cached list itself is returned, so a caller's selection changes last until the
            // next call clears them.
            List<LrcSentence> sentences = this.sentences;
            for (LrcSentence sentence : sentences) {
                sentence.setSelected(false);
            }
            return sentences;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new ArrayList<>();
    }
}
