/*
 * Forwards a parsed stream-info result for its item to the owning activity, and stores the raw
 * page on the activity when the response code is one of the two failure codes.
 */
package net.mivorio.dev710560.app831901;

final class Audio365080$16 implements ShoutcastInfoTask.DialogListener {
   final Audio365080 owner;
   final AudioItem item;
   Audio365080$16(Audio365080 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void onInfoParsed(ShoutcastInfo result) {
      owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onResponse(String html, int httpResponse) {
      // Only the failure codes -3 and -1 keep the received page
      if(httpResponse != -3 && httpResponse != -1) {
         return;
      }
      owner.lastBadHtml = html;
   }
}
