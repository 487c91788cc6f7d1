/*
 * Delivers a finished rating post's result to its PostRatingListener, skipping a null listener.
 * PostRatingTask posts it to the top activity's UI thread, so the listener runs there.
 */
package com.zalsanix.milan.api.assistants;

class PostRatingFinishedRunnable implements  Runnable{
    private final boolean success;
    final PostRatingTask postTask;
    private  final OfferShowRatingAssistant.PostRatingListener listener;

    PostRatingFinishedRunnable(PostRatingTask postTask, OfferShowRatingAssistant.PostRatingListener listener, boolean isPostSuccessful) {
        this.postTask = postTask;
        this.listener = listener;
        this.success = isPostSuccessful;
    }

    @Override
    public void run() {
        if(listener!=null){
            listener.onPostFinished(success);
        }
    }
}
