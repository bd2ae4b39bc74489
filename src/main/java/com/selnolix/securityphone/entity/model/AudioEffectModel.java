/*
 * Mutable holder for one audio effect: an integer id, a file path, loopback and volume integers
 * and a send flag. The constructor fixes all of them, and setters can replace any of them. Two
 * more flags, loaded and playing, track runtime state. Nothing here checks or links these flags,
 * so callers must keep them consistent themselves.
 */
package com.selnolix.securityphone.entity.model;

public class AudioEffectModel {
    private int id;
    private String filePath;
    private int loopback;
    private int volume;
    private boolean isLoaded;
    private boolean isPlaying;
    private boolean send;

    /**
     * The loaded and playing flags are not taken here and start false, so a new model reads as
     * neither loaded nor playing until setLoaded or setPlaying change them.
     */
    public AudioEffectModel(int id, String filePath, int loopback, int volume, boolean send) {
        this.id = id;
        this.filePath = filePath;
        this.loopback = loopback;
        this.volume = volume;
        this.send = send;
    }

    public int getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getLoopback() {
        return loopback;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isSend() {
        return send;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setLoopback(int loopback) {
        this.loopback = loopback;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setSend(boolean send) {
        this.send = send;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }
}
