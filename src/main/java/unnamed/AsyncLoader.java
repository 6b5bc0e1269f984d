/*
 * Checks an SMS purchase on a background thread for a SmsPurchaseScreen. startLoad does nothing
 * once no SMS remain; otherwise it picks the free number and content only when freeSmsNum is set
 * and the remaining count still equals the screen's SMS count, else the fee pair. It then sets the
 * pay result to 0 and starts a thread whose run fetches a NameMatcher for the chosen pack name,
 * storing 1 when it matches the buy info and 2 when it does not or when no matcher was found.
 */
package unnamed;

final class AsyncLoader implements Runnable {
   private NameMatcher loaded;
   private ResourceFactory source;
   private final SmsPurchaseScreen target;

   public AsyncLoader(SmsPurchaseScreen target) {
      this.target = target;
      this.source = GameContext.platform.getResourceFactory();
   }

   public final void startLoad() {
      if (SmsPurchaseScreen.getSession(this.target).remainingSms <= 0) {
         return;
      }

      if (this.target.freeSmsNum != null) {
         if (SmsPurchaseScreen.getSession(this.target).remainingSms == SmsPurchaseScreen.getSmsCount(this.target)) {
            SmsPurchaseScreen.setPackName(this.target, this.target.freeSmsNum);
            SmsPurchaseScreen.setBuyInfo(this.target, this.target.freeSmsContent);
         } else {
            SmsPurchaseScreen.setPackName(this.target, this.target.feeSmsNum);
            SmsPurchaseScreen.setBuyInfo(this.target, this.target.feeSmsContent);
         }
      } else {
         SmsPurchaseScreen.setPackName(this.target, this.target.feeSmsNum);
         SmsPurchaseScreen.setBuyInfo(this.target, this.target.feeSmsContent);
      }

      SmsPurchaseScreen.setPayResult(this.target, (byte)0);
      (new Thread(this)).start();
   }

   @Override
   public final void run() {
      this.loaded = (NameMatcher)this.source.getResource(SmsPurchaseScreen.getPackName(this.target));
      if (this.loaded != null) {
         if (this.loaded.matches(SmsPurchaseScreen.getBuyInfo(this.target))) {
            SmsPurchaseScreen.setPayResult(this.target, (byte)1);
         } else {
            SmsPurchaseScreen.setPayResult(this.target, (byte)2);
         }
      } else {
         SmsPurchaseScreen.setPayResult(this.target, (byte)2);
      }

   }
}
