package app.core;

import analytics.AppInfo;
import app.log.Logger;

public abstract class RegistrationReporter {
   private static boolean reporting = false;

   /**
    * Subtracts yyyyMMdd integers and reports when the stored value is at least 7 below today's,
    * storing today's value. A stored -1 makes the next check report.
    */
   private static boolean shouldReportToday() {
      int topDateInt = Integer.parseInt(ServerTime.getInstance().formatServerTime("yyyyMMdd"));
      if (topDateInt - CounterHolder.getCounterStore().getInt("first_every_day__reg") >= 7) {
         CounterHolder.getCounterStore().putInt("first_every_day__reg", topDateInt);
         return true;
      } else {
         return false;
      }
   }

   public static void reportRegistration() {
      if (NetworkHelper.getInstance().isNetworkAvailable()) {
         // Blocks overlapping requests. The HTTP callbacks clear this flag, or the check when no
         // report is due.
         if (!reporting) {
            reporting = true;
            if (shouldReportToday()) {
               HttpClient.get(HttpClient.getUrl("REG"), null, null, false, new HttpClient.HttpCallback() {
                  @Override
                  public void onSuccess(HttpClient.HttpResponse response) {
                     // A body of at least 2 characters is kept as geoCountry. Any other reply or a
                     // failure stores -1 so the next call retries.
                     if (response.statusCode == 200 && response.body.length() >= 2) {
                        Logger.debug("reg http request onSuccess：" + response.body);
                        AppInfo.getInstance().geoCountry = response.body;
                        CounterHolder.getCounterStore().putString("__reg_reo_count", response.body);
                        reporting = false;
                     } else {
                        CounterHolder.getCounterStore().putInt("first_every_day__reg", -1);
                        reporting = false;
                     }
                  }

                  @Override
                  public void onFailure(HttpClient.HttpResponse response) {
                     Logger.debug("reg http request  error: " + response.error);
                     CounterHolder.getCounterStore().putInt("first_every_day__reg", -1);
                     reporting = false;
                  }
               });
            } else {
               reporting = false;
            }
         }
      }
   }
}
