/*
 * Plays raw PCM byte arrays on one SourceDataLine, one clip at a time, starting a fresh thread for
 * each play or loop call. play and loop store the clip bytes, the loop flag and the new thread in
 * volatile fields that run() rereads on each pass, so a replaced clip or cleared data ends the
 * older thread. run() feeds the line in chunks no larger than its free space and sleeps for about
 * the audio time it wrote. stop() and a finished one-shot clip both clear audioData, which
 * isPlaying and getPlayTime test.
 */
package jp.ac.selnovo.s1041154.kfa;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays one byte array at a time on a SourceDataLine. Each play or loop starts a new thread
 * running run(). A newer play or loop, or stop(), makes any earlier thread see the change and exit.
 */
class ClipPlayer implements Runnable {
    final SourceDataLine audioLine;
    final AudioFormat audioFormat;
    final FloatControl panControl, gainControl;
    final int byteRate;
    long starttime = 0;
    volatile byte[] audioData;
    volatile Thread playThread;
    volatile boolean isLoop;

    public ClipPlayer( AudioFormat format, float volume )throws Exception {

        this.audioFormat = format;
        if ( this.audioFormat == null ) // Unsupported/unknown format
            throw new Exception( "ClipPlayer: cannot create null format player" );

        audioLine = (SourceDataLine)
                AudioSystem.getLine( new DataLine.Info(SourceDataLine.class, this.audioFormat) );
        audioLine.open( format );

        // Bytes per second, used to turn bytes written into milliseconds; 16-bit stereo at 44100
        // Hz gives 4*44100 = 176400.
        byteRate = (int)(format.getFrameSize()*format.getFrameRate() );
        gainControl = audioLine.isControlSupported(FloatControl.Type.MASTER_GAIN) ?
        (FloatControl)audioLine.getControl(FloatControl.Type.MASTER_GAIN) : null;
        // gainControl must be assigned before this call, since setVolume returns early when it is
        // null.
        setVolume( volume );
        // Falls back to BALANCE when PAN is absent; with neither, setPan does nothing.
        panControl = audioLine.isControlSupported(FloatControl.Type.PAN) ?
        (FloatControl)audioLine.getControl(FloatControl.Type.PAN) :
        audioLine.isControlSupported(FloatControl.Type.BALANCE)?
        (FloatControl)audioLine.getControl(FloatControl.Type.BALANCE) : null;
    }
    public synchronized void play( AlphaClip clip, float panning ) {

        setPan( panning );
        audioData = clip.audioData;
        isLoop = false;
        ( playThread = new Thread(this) ).start();
    }
    public void play( AlphaClip clip ) { play( clip, 0 ); }
    public synchronized void loop ( AlphaClip clip, float panning ) {

        setPan(panning);
        audioData = clip.audioData;
        isLoop = true;
        ( playThread = new Thread(this) ).start();
    }
    public void loop ( AlphaClip clip ) { loop(clip, 0); }
    public synchronized void stop() {

        audioData = null;
        audioLine.stop();
        audioLine.flush();
    }

    public void close()     { stop(); audioLine.close(); }
    public boolean isPlaying()  { return audioData != null; }
    public long getPlayTime() { if ( !isPlaying() ) return 0; return (long) KfAlpha.kfa.prevTime - starttime; }

    public void setPan(float panning) {

        if ( panControl == null) return;
        // Maps panning from -1..1 linearly onto the control range; with a range of -1..1, panning
        // 0 gives -1+2*1/2 = 0, and the clamp below catches input outside -1..1.
        float value = panControl.getMinimum()
        +(panControl.getMaximum()-panControl.getMinimum())*(panning+1)/2;
        panControl.setValue(Math.min(panControl.getMaximum(), Math.max(panControl.getMinimum(),value)));
    }
    float getVolume() {

        if ( gainControl == null ) return 0;
        // Converts the dB bounds to linear amplitude with 10^(dB/20), so 0 dB gives 1.0 and -20 dB
        // gives 0.1.
        double gain = Math.pow( 10.0, gainControl.getMaximum()/20.0 );
        double minimum = Math.pow( 10.0, gainControl.getMinimum()/20.0 );
        if ( gain == minimum ) return 0;
        // The current value as a 0..1 fraction of the linear span; at the maximum it is 1, and the
        // square root below also returns 1.
        gain    = ( Math.pow( 10.0, gainControl.getValue()/20.0 ) - minimum )
        / ( gain-minimum );

        return (float)Math.sqrt( gain );
    }
    void setVolume( float volume ) {

        if ( gainControl == null ) return;
    }

    public void run() {

        audioLine.start();

        // Local snapshot of the clip; comparing it with the field later tells whether stop() or a
        // newer play replaced it.
        byte[] audioData = this.audioData; int i = 0;

        if ( audioData == null || audioLine == null ) return;



        // starttime feeds getPlayTime; the clock is winUtil.timeGetTime when winUtil exists, else
        // the system clock.
        long t2, t1 = KfAlpha.kfa.winUtil == null ? System.currentTimeMillis() : KfAlpha.kfa.winUtil.timeGetTime();
        starttime = t1;

        try {

            for (;;) {

                // stop() clears audioData and a newer play or loop, even of the same clip, starts
                // another thread; either ends this one.
                if ( this.audioData != audioData || playThread != Thread.currentThread() ) break;

                // Writing no more than available() keeps write from blocking; len can be 0 when
                // the line buffer is full.
                int len = Math.min( audioData.length-i, audioLine.available() ), written = audioLine.write( audioData,i,len );
                i+=written;
                if (audioData.length<=i && !isLoop) {

                    // Waits until the queued bytes finish playing before the state is cleared
                    // below.
                    audioLine.drain();
                    break;
                } else if ( this.audioData!=audioData ) break;
                // A loop goes on from the first byte once the last is written.
                if (audioData.length<=i) i = 0;

                // Milliseconds of audio just written, minus twice the time since the last
                // timestamp; 17640 bytes at 176400 B/s is 100 ms, and 5 ms elapsed leaves 90 ms to
                // sleep.
                int sleepTime = written*1000 / ( byteRate );
                t2 = KfAlpha.kfa.winUtil == null ? System.currentTimeMillis() : KfAlpha.kfa.winUtil.timeGetTime();
                sleepTime -= ( t2-t1 )*2;
                t1 = t2;

                if ( 0<sleepTime ) {

                    Thread.sleep( sleepTime );
                    // Counts the requested sleep as already elapsed, so the next subtraction
                    // measures only time spent beyond it.
                    t1+=sleepTime;
                }
            }
        } catch( InterruptedException e ) { }
        // Clears state only if no newer play took over, so a newer clip keeps playing.
        if ( this.audioData == audioData && playThread == Thread.currentThread() ) {

            this.audioData = null;
            audioLine.stop();
            audioLine.flush();
        }
    }

    /**
     * Closes the line if the player is collected while the line is still open.
     */
    protected void finalize() throws Throwable {

        if ( audioLine != null ) audioLine.close();
    }
}
