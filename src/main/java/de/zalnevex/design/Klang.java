/*
 * Builds short game sound effects in code, writes each once as a 16-bit mono 44.1 kHz WAV file
 * into the app cache and loads it into a SoundPool. The constructor reads the mute flag from the
 * "spiele" preferences, then generates or reuses one file per effect. spielen looks up the loaded
 * sample by effect index. freigeben should come last, since a released pool cannot play.
 */
package de.zalnevex.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Kleine Klangeffekte für die Spiele – im Code erzeugt, als WAV in den App-Cache geschrieben und in den
 * {@link SoundPool} geladen. Die Stummschaltung gilt für alle Spiele.
 */
final class Klang {
    /**
     * Effect indexes into ids; the ten values 0 to 9 match the array's length.
     */
    static final int TICK=0, DREH=1, LANDEN=2, LINIE=3, ESSEN=4, BONUS=5, KRAFT=6, SCHATTEN=7, VORBEI=8, STUFE=9;
    private static final String PREFS="spiele", KEY_STUMM="stumm";
    /**
     * Entries stay 0 until loaded; spielen skips those, so a failed effect is just silent.
     */
    private final SoundPool pool; private final int[] ids=new int[10]; private final SharedPreferences prefs;
    private boolean stumm;

    Klang(Context ctx) {
        prefs=ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        stumm=prefs.getBoolean(KEY_STUMM,false);
        pool=new SoundPool.Builder().setMaxStreams(6)
             .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                                 .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        // If the cache folder cannot be created, the constructor stops here and every effect stays
        // silent.
        File dir=new File(ctx.getCacheDir(),"klang_v1"); if(!dir.isDirectory()&&!dir.mkdirs()) return;
        // id, {f1,f2,dauer}, lautstärke, wellenart (0=Sinus, 1=leicht verzerrt)
        laden(dir,TICK,   new float[][]{{660,620,.035f}}, .25f, 0);
        laden(dir,DREH,   new float[][]{{520,880,.06f}},  .25f, 0);
        laden(dir,LANDEN, new float[][]{{180,110,.08f}},  .45f, 1);
        laden(dir,LINIE,  new float[][]{{523,523,.07f},{659,659,.07f},{784,784,.07f},{1046,1046,.16f}}, .35f, 0);
        laden(dir,ESSEN,  new float[][]{{740,1180,.07f}}, .32f, 0);
        laden(dir,BONUS,  new float[][]{{880,880,.06f},{1175,1175,.06f},{1568,1568,.12f}}, .30f, 0);
        laden(dir,KRAFT,  new float[][]{{220,660,.25f}},  .35f, 1);
        laden(dir,SCHATTEN,new float[][]{{1200,300,.18f}}, .35f, 0);
        laden(dir,VORBEI, new float[][]{{440,415,.18f},{392,370,.18f},{330,220,.40f}}, .40f, 1);
        laden(dir,STUFE,  new float[][]{{392,392,.08f},{523,523,.08f},{659,659,.08f},{784,784,.08f},{1046,1046,.22f}}, .32f, 0);
    }

    boolean istStumm(){return stumm;}
    /**
     * Flips and persists the mute flag, so it survives restarts and also applies to other
     * instances created later.
     */
    void umschalten(){stumm=!stumm; prefs.edit().putBoolean(KEY_STUMM,stumm).apply();}

    /**
     * which must be 0 to 9; plays once at full volume on both sides, with no loop and at normal
     * rate.
     */
    void spielen(int which){ if(stumm)return; int id=ids[which]; if(id!=0) pool.play(id,1f,1f,1,0,1f); }
    void freigeben(){ pool.release(); }

    // ── Synthese ──────────────────────────────────────────────────────────
    private void laden(File dir,int idx,float[][] segs,float vol,int wave){
        File f=new File(dir,"k"+idx+".wav");
        // An existing file is reused as is, so changed parameters only take effect once the cached
        // file is gone; a failed write deletes the partial file so the next start retries.
        if(!f.isFile()){ try{schreibeWav(f,segs,vol,wave);}catch(IOException e){f.delete();return;} }
        ids[idx]=pool.load(f.getPath(),1);
    }
    private static void schreibeWav(File f,float[][] segs,float vol,int wave)throws IOException{
        // Sample count per segment is duration times rate, truncated: TICK's 0.035 s gives 1543
        // samples.
        final int sr=44100; int total=0; for(float[] s:segs) total+=(int)(s[2]*sr);
        short[] pcm=new short[total]; double phase=0; int pos=0;
        for(float[] s:segs){
            int n=(int)(s[2]*sr);
            for(int i=0;i<n;i++){
                // Frequency glides linearly from f1 to f2; phase carries over between segments, so
                // the wave does not jump at joins.
                double t=(double)i/n; double fr=s[0]+(s[1]-s[0])*t;
                phase+=2*Math.PI*fr/sr; double val=Math.sin(phase);
                if(wave==1) val=0.7*val+0.3*Math.signum(Math.sin(phase))*Math.min(1,Math.abs(Math.sin(phase))*3)*0.6; // Nachverzerrung
                val+=0.18*Math.sin(2*phase);                        // leichte Obertöne
                // The attack rises over 0.004 × 44100 ≈ 176 samples, then each segment fades by
                // (1−t)^1.6.
                double env=Math.min(1,(double)i/(sr*0.004))*Math.pow(1-t,1.6); // schneller Anschlag + Ausklang
                // Clamping to [−1, 1] keeps the scaled value inside the short range.
                val=Math.max(-1,Math.min(1,val*env*vol));
                pcm[pos++]=(short)(val*32767);
            }
        }
        int data=pcm.length*2;
        byte[] h=new byte[44];
        // Standard 44-byte header: chunk size 36 + data, PCM format 1, one channel, byte rate
        // 88200, block align 2, 16 bits.
        schreibe(h,0,"RIFF"); int32(h,4,36+data); schreibe(h,8,"WAVEfmt "); int32(h,16,16);
        int16(h,20,1); int16(h,22,1); int32(h,24,sr); int32(h,28,sr*2); int16(h,32,2); int16(h,34,16);
        schreibe(h,36,"data"); int32(h,40,data);
        // Samples are written little-endian, low byte first.
        byte[] body=new byte[data]; for(int i=0;i<pcm.length;i++){body[i*2]=(byte)(pcm[i]&0xff);body[i*2+1]=(byte)((pcm[i]>>8)&0xff);}
        try(FileOutputStream fo=new FileOutputStream(f)){fo.write(h);fo.write(body);}
    }
    private static void schreibe(byte[] b,int o,String s){for(int i=0;i<s.length();i++)b[o+i]=(byte)s.charAt(i);}
    private static void int32(byte[] b,int o,int v){b[o]=(byte)v;b[o+1]=(byte)(v>>8);b[o+2]=(byte)(v>>16);b[o+3]=(byte)(v>>24);}
    private static void int16(byte[] b,int o,int v){b[o]=(byte)v;b[o+1]=(byte)(v>>8);}
}
