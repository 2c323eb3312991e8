/* Stand-in for the Facebook SDK's Sharer (an AAR): the result of a share, the id of the post. */
package com.facebook.share;

public interface Sharer {
    String EXTRA_POST_ID = "post_id";

    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }

        @Override
        public String toString() {
            return "Sharer.Result{postId=" + postId + "}";
        }
    }
}
