package com.fenlador.commons;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Plays an in-memory MP3 by writing it to a temporary file first. setAudio must be called before
 * startPlaying.
 */
public class AudioPlayer {
    
    /* Variables protégées */
    protected Context context = null;
    protected MediaPlayer mediaPlayer = null;
    protected AudioPlayerListener listener = null;
    protected AudioPlayerData audio = null;
    
    /**
     * Constructeur
     * 
     * @param context
     */
    public AudioPlayer(Context context) {
        super();
        
        this.context = context;
    }
    
    /**
     * Démarre l'écoute
     * 
     * @throws Exception
     */
    public void startPlaying() throws Exception {
        // Does nothing while playback is running. Otherwise a new player is built and replaces the
        // field.
        if (this.mediaPlayer == null || !this.mediaPlayer.isPlaying()) {
            // Génération d'un fichier temporaire contenant la musique MP3
            File tempMp3 = File.createTempFile("tmp", "mp3", this.context.getFilesDir());
            // The file is also marked for deletion when the VM exits.
            tempMp3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMp3);
            try {
                fos.write(this.audio.data);
            } finally {
                fos.close();
            }
            
            // Instance du lecteur
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
            }
            this.mediaPlayer = new MediaPlayer();
            
            // Callback qui explique ce que l'on fait à la fin de la lecture
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Reads the audio field when playback ends, so a setAudio call made in the
                    // meantime changes what is reported.
                    if (listener != null) {
                        listener.onAudioFinish(AudioPlayer.this, audio);
                    }
                }
            });
            
            // Source du lecteur passée par le descripteur du fichier temporaire
            FileInputStream fis = new FileInputStream(tempMp3);
            // The descriptor may be closed once setDataSource returns, which is why fis is closed
            // right after.
            this.mediaPlayer.setDataSource(fis.getFD());
            fis.close();
            tempMp3.delete();
            
            // Préparation et démarrage du lecteur
            this.mediaPlayer.prepare();
            // prepare is synchronous and throws on unreadable data, so onAudioStart fires only
            // after playback has begun.
            this.mediaPlayer.start();
            
            if (this.listener != null) {
                this.listener.onAudioStart(this, this.audio);
            }
        }
        
    }
    
    /**
     * Stoppe la lecture si elle est en cours
     */
    public void stopPlaying() {
        if ((this.mediaPlayer != null) && (this.mediaPlayer.isPlaying() == true)) {
            this.mediaPlayer.stop();
        }
        
        // Listeners get onAudioStop even when nothing was playing.
        if (this.listener != null) {
            this.listener.onAudioStop(this, this.audio);
        }
    }
    
    /**
     * Indique si la lecture est en cours
     * 
     * @return
     */
    public boolean isPlaying() {
        return ((this.mediaPlayer != null) && (this.mediaPlayer.isPlaying() == true));
    }
    
    /**
     * Définit le listener de la lecture
     * 
     * @param listener
     */
    public void setListener(AudioPlayerListener listener) {
        this.listener = listener;
    }
    
    /**
     * Retourne le listener de la lecture
     */
    public AudioPlayerListener getListener() {
        return (this.listener);
    }
    
    /**
     * Définit les données du media sonore
     * 
     * @param p_audio
     */
    public void setAudio(AudioPlayerData p_audio) {
        this.audio = p_audio;
    }
    
    /**
     * Retourne le media sonore
     * 
     * @return
     */
    public AudioPlayerData getAudio() {
        return (this.audio);
    }
    
    /**
     * Implémentable pour interagir avec le lecteur audio
     */
    public interface AudioPlayerListener {
        
        /**
         * Méthode appelée quand la lecture a démarrée
         * 
         * @param player
         * @param audio
         */
        public void onAudioStart(AudioPlayer player, AudioPlayerData audio);
        
        /**
         * Méthode appelée quand la lecture s'arrête toute seule
         * 
         * @param player
         * @param audio
         */
        public void onAudioFinish(AudioPlayer player, AudioPlayerData audio);
        
        /**
         * Méthode appelée quand la lecture est explicitement stoppée
         * 
         * @param player
         * @param audio
         */
        public void onAudioStop(AudioPlayer player, AudioPlayerData audio);
        
    }
    
    /**
     * Données du media sonore
     */
    public class AudioPlayerData {
        /**
         * This is an inner, non-static class, so instances need an enclosing player, e.g.
         * player.new AudioPlayerData(). tag is never read here.
         */
        public byte[]           data;
        public Object           tag;
    }
    
}
