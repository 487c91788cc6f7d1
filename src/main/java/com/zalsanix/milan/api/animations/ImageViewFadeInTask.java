/*
 * Fades the first ImageView passed to execute from transparent to opaque. The background thread
 * raises a shared alpha counter and posts progress, and the UI-thread callback applies whatever
 * value the counter holds at that moment.
 */
package com.zalsanix.milan.api.animations;

import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

public class ImageViewFadeInTask extends AsyncTask<ImageView, ImageView, Void> {

        private int currentAlpha = 0;

        @Override
        protected void onPreExecute() {
                super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ImageView... params) {

                // Publishing before the loop shows the image at alpha 0 first.
                publishProgress(params[0]);

                while (currentAlpha < 255) {

                        // 17 divides 255, so 15 steps of 34 ms reach exactly 255 in about half a
                        // second.
                        currentAlpha += 17;
                        publishProgress(params[0]);

                        // An interrupt is only logged, and the fade goes on.
                        try {
                                Thread.sleep(34L);
                        } catch (InterruptedException e) {
                                e.printStackTrace();
                        }
                }
                return null;
        }

        @Override
        protected void onProgressUpdate(ImageView... values) {
                super.onProgressUpdate(values);

                // setImageAlpha only exists from API 16 on
                if (Build.VERSION.SDK_INT < 16)
                        values[0].setAlpha(currentAlpha);
                else
                        values[0].setImageAlpha(currentAlpha);
        }

        @Override
        protected void onPostExecute(Void result) {
                super.onPostExecute(result);
        }
}
