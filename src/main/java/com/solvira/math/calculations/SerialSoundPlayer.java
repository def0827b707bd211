package com.solvira.math.calculations;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;

// This class provides simple interface for sequential playback of sounds.
public class SerialSoundPlayer implements MediaPlayer.OnCompletionListener
{   
   public static final String TAG = "SerialSoundPlayer";
	
   // time in ms for which playback is paused right after start to let MediaPlayer buffer data
   private static final int BUFFERING_TIME = 500;

   private AssetManager mAM;   
   private MediaPlayer mMediaPlayer;
   private LinkedList<SndDef> mQueue;
   /**
    * This stays true from the first start until the queue drains. It decides whether a new sound
    * plays at once or is queued.
    */
   private boolean mIsPlaying;
   private boolean mCanInterruptCurrentPlaying = false;
   private String mLangCode;
   
   private MediaPlayer.OnCompletionListener mOnCompletionListener = null;

   public SerialSoundPlayer(AssetManager am, String langCode)
   {
      mAM = am;
      mMediaPlayer = new MediaPlayer();
      mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mMediaPlayer.setOnCompletionListener(this);
      mQueue = new LinkedList<SndDef>();
      mIsPlaying = false;
      mLangCode = langCode;
   }

   // Add new sound to be played after current sound(s) finish(es)
   public void enqueueSoundWhichCanBeSkipped(String soundfile)
   {
	  // This sound is skippable: a later skippable sound enqueued while playing discards it and
	  // everything queued after it.
	  enqueueSound(soundfile, true, false);
   }
   
   // Add new sound to be played after current sound(s) finish(es)
   public void enqueueSoundWhichCanBeInterrupted(String soundfile)
   {
	  // The sound is both skippable and stoppable by interruptPlayingIfCan.
	  enqueueSound(soundfile, true, true);
   }   
   
   // Add new sound to be played after current sound(s) finish(es)
   public void enqueueSound(String soundfile)
   {
	  // The sound is neither skippable nor interruptible, so it always plays in turn.
	  enqueueSound(soundfile, false, false);
   }
   
   // if current sound can be interrupted, stop playback and clear the queue
   public void interruptPlayingIfCan()
   {
	  // This stops the current sound and also drops everything queued. It never notifies the
	  // completion listener.
	  if (mIsPlaying && mCanInterruptCurrentPlaying)
		  forceStopPlaying();
   }
   
   public void playImmediatelyOrNever(String soundfile)
   {
	  // If something is playing, the sound is dropped, not queued. Otherwise the caller blocks for
	  // BUFFERING_TIME (500 ms) inside startPlaying.
	  if (!mIsPlaying)
	  {
		  mCanInterruptCurrentPlaying = true;
		  startPlaying(soundfile, true);
		  
		  Log.d(TAG, "play now-or-never: " + soundfile);
	  }
   }
   
   public void forceStopPlaying()
   {
	  // The reset is silent: no completion event fires, so mOnCompletionListener is not called.
	  mCanInterruptCurrentPlaying = false;
	  mIsPlaying = false;
	  mQueue.clear();
	  mMediaPlayer.reset();
	  
	  Log.d(TAG, "interrupted current playing");
   }
   
   /**
    * For example, with queue [A(o:false), B(o:true), C(o:false)], enqueueing a skippable D removes
    * B and C and gives [A, D]. A non-skippable sound never removes anything.
    */
   private void enqueueSound(String soundfile, boolean may_be_overriden, boolean may_be_interrupted)
   {     
	  if (!mIsPlaying) // nothing is playing, start directly
      {
		 mCanInterruptCurrentPlaying = may_be_interrupted;
		 startPlaying(soundfile, false);
		 
		 Log.d(TAG, "play direct (override:" + may_be_overriden + ", interrupt:" + may_be_interrupted+ "): " + soundfile);
      }
      else
      {
         Log.d(TAG, "enqueueing (override:" + may_be_overriden + ", interrupt:" + may_be_interrupted + "): " + soundfile);
         Log.v(TAG, "current queue: " + mQueue);

         if (may_be_overriden)
         {
            // find first item in the queue which may be overriden
        	int i = 0, pos_which_can_be_overriden = -1;

            for (SndDef def : mQueue)
            {
               if (def.may_be_overriden)
               {
            	   pos_which_can_be_overriden = i;
            	   break;
               }
               
               ++i;
            }

            // if we found the position, remove the rest of the queue
            if (pos_which_can_be_overriden > -1)
            {
               // For example, with size 3 and the first skippable item at index 1, this removes 2
               // items from the tail.
               int cnt_to_remove = mQueue.size() - pos_which_can_be_overriden;
               
               Log.v(TAG, "find override point at index: " + pos_which_can_be_overriden + ", removing " + cnt_to_remove + " items");
               
               // clip the tail of the queue
               for (int j = 0; j < cnt_to_remove; ++j)
                  mQueue.removeLast();
            }
         }
         
         // put the *new* sound to the end of the queue
         mQueue.add(new SndDef(soundfile, may_be_overriden, may_be_interrupted));
         
         Log.v(TAG, "final queue: " + mQueue);
     }
   }
  
   /**
    * This plays the given descriptor outside the queue. It always marks the sound as
    * interruptible, and sounds already queued follow when it completes.
    */
   public void playRawFile(AssetFileDescriptor snd_fd)
   {
		// attempt to play the raw file
		try
		{
			// reset is required before setDataSource, whatever state the player was left in.
			mMediaPlayer.reset(); // forget about current sound, if any

			mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
		   	mMediaPlayer.prepare();

			mMediaPlayer.start();

         // close the file
			snd_fd.close();
		   	
		   	mIsPlaying = true;
		   	mCanInterruptCurrentPlaying = true;
		}
		catch (IOException e)
		{
         // On failure the file is closed and the queue advances through the posted completion.
         try { snd_fd.close(); } catch (IOException e2) {}
         notifyOnCompletionListenerAsync();
		}
   }
   
   // start the playback; on error behave as if the sound has completed
   private void startPlaying(String soundfile, boolean waitForBuffering)
   {
      // attempt to play the sound file
      AssetFileDescriptor snd_fd = null;
      try
      {
         mMediaPlayer.reset(); // forget about current sound, if any
         
         // The language folder "snd-<lang>/" is tried first, then "snd/". If both fail, the outer
         // catch treats the sound as finished.
         try
         {
            snd_fd = mAM.openFd("snd-" + mLangCode + "/" + soundfile);         	
         }
         catch (IOException e) // fall back to default sound
         {
            snd_fd = mAM.openFd("snd/" + soundfile);
         }
         
         mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
         mMediaPlayer.prepare();

         mMediaPlayer.start();
         
         if (waitForBuffering)
         {
            // pause for a while to let MediaPlayer buffer data, then resume
            mMediaPlayer.pause();
            
            try
            {
               // This sleeps on the calling thread, which is usually the UI thread.
               Thread.sleep(BUFFERING_TIME);
            }
            catch (InterruptedException e) {}

            mMediaPlayer.start();
         }
         
         // close the file
         snd_fd.close();
         
         mIsPlaying = true;
      }
      catch (IOException e)
      {
         if (snd_fd != null)
            try { snd_fd.close(); } catch (IOException e2) {}
         // The completion is posted instead of called directly. The caller then returns first, and
         // a run of missing files advances one posted step at a time instead of recursing through
         // onCompletion and startPlaying.
         notifyOnCompletionListenerAsync();
      }
   }
   
   // post the completion event to the main thread, as if thrown by MediaPlayer; until it comes
   // the failed sound counts as playing, so a sound enqueued meanwhile waits for it in the queue
   private void notifyOnCompletionListenerAsync()
   {
      mIsPlaying = true;
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable()
      {
         @Override
         public void run()
         {
            onCompletion(mMediaPlayer);
         }
      });
   }
   
   @Override
   // called when the current sound finishes playing
   // have a look if there are more sounds to play and start playing them
   public void onCompletion(MediaPlayer mp)
   {
      // A completion posted before release() can arrive after mMediaPlayer was nulled.
      if (mMediaPlayer == null || mp == null) // event thrown after releasing the player
         return;
      
      // see what to play next
	  SndDef next = mQueue.poll();
	  
	  if (next != null)
	  {
		 // The next sound's interrupt flag takes effect before it starts.
		 mCanInterruptCurrentPlaying = next.may_be_interrupted;
		 startPlaying(next.soundfile, false);
	  }
      else // queue is empty
      {
         mIsPlaying = false;
         mCanInterruptCurrentPlaying = false;
         
         // The external listener fires only once the whole queue is done, not after each sound.
         if (mOnCompletionListener != null)
        	 mOnCompletionListener.onCompletion(mp);
      }
   }

   public void release()
   {
	   mQueue.clear();
	   
	   // After the first call the player is null, so a second call only clears the queue.
	   if (mMediaPlayer != null)
	   {
		   mMediaPlayer.release();
		   mMediaPlayer = null;
		   mOnCompletionListener = null;
	   }
   }
   
   public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
   {
	   mOnCompletionListener = listener;
   }
   
   public boolean isPlaying()
   {
	   return mIsPlaying;
   }
   
   private class SndDef
   {
      String soundfile;
      boolean may_be_overriden;
      boolean may_be_interrupted;
      
      public SndDef(String soundfile, boolean may_be_overriden, boolean may_be_interrupted)
      {
         this.soundfile = soundfile;
         this.may_be_overriden = may_be_overriden;
         this.may_be_interrupted = may_be_interrupted;
      }

      @Override
      public String toString()
      {
         return soundfile + "(o:" + may_be_overriden + ", i:" + may_be_interrupted + ")";
      }      
   }
}
