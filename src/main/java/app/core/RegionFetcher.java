package app.core;

import analytics.AppInfo;
import app.log.Logger;

public abstract class RegionFetcher {
   private static boolean fetching = false;

   /**
    * Subtracts yyyyMMdd integers and is due when the stored value is at least 7 below today's,
    * storing today's value. A stored -1 makes the next check due.
    */
   private static boolean isFetchDue() {
      int today = Integer.parseInt(ServerTime.getInstance().formatServerTime("yyyyMMdd"));
      if (today - CounterHolder.getCounterStore().getInt("first_every_day__reg") >= 7) {
         CounterHolder.getCounterStore().putInt("first_every_day__reg", today);
         return true;
      } else {
         return false;
      }
   }

   public static void fetchRegion() {
      if (NetworkHelper.getInstance().isNetworkAvailable()) {
         // Blocks overlapping requests. The HTTP callbacks clear this flag, or the check when no
         // report is due.
         if (!fetching) {
            fetching = true;
            if (isFetchDue()) {
               HttpClient.get(HttpClient.getUrl("REG"), null, null, false, new HttpClient.HttpCallback() {
                  @Override
                  public void onSuccess(HttpClient.HttpResponse response) {
                     // A body of at least 2 characters is kept as geoCountry. Any other reply or a
                     // failure stores -1 so the next call retries.
                     if (response.statusCode == 200 && response.body.length() >= 2) {
                        Logger.debug("reg http request onSuccess：" + response.body);
                        AppInfo.getInstance().geoCountry = response.body;
                        CounterHolder.getCounterStore().putString("__reg_reo_count", response.body);
                        fetching = false;
                     } else {
                        CounterHolder.getCounterStore().putInt("first_every_day__reg", -1);
                        fetching = false;
                     }
                  }

                  @Override
                  public void onFailure(HttpClient.HttpResponse response) {
                     Logger.debug("reg http request  error: " + response.error);
                     CounterHolder.getCounterStore().putInt("first_every_day__reg", -1);
                     fetching = false;
                  }
               });
            } else {
               fetching = false;
            }
         }
      }
   }
}
