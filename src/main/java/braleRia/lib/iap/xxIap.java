/*
 * Wraps Google Play Billing for one-time in-app products and reports results to one game callback
 * as JSON strings carrying type "iap", an action ("init", "buy" or "consume") and a numeric code.
 * gameInit stores the context and callback, then opens the connection. Once setup succeeds, the
 * connection handler reruns a deferred price query and consumes purchases the store still holds.
 * buy looks up one product and launches the billing flow, and purchasesUpdatedListener consumes
 * each completed purchase. A call made while the client is not ready reports failure and triggers
 * startConnect, which a retry counter and an in-progress flag limit; all state lives in the
 * singleton inst.
 */
package braleRia.lib.iap;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import braleRia.xxHelper;

public class xxIap {
    /**
     * Eagerly built singleton; the private constructor makes this the only instance, so the inst.*
     * reads inside the connection callback refer to this same object.
     */
    public static xxIap inst = new xxIap();

    /**
     * Set once by gameInit and never replaced. buy casts it to Activity, so purchases need an
     * Activity here.
     */
    private Context context = null;
    /**
     * Created lazily by the first startConnect that has a context, and reused after that.
     */
    private BillingClient billingClient = null;
    /**
     * Receives (code, json) for every reported event; while null, events are dropped and
     * getIapInfo returns at once.
     */
    public xxHelper.xxEventListener iapCb = null;

    /**
     * Counts startConnect calls that get past the context check, blocked ones included; it is
     * reset by a successful setup or a disconnect.
     */
    private int connectRetryCount = 0;//连接支付次数
    /**
     * Raised just before startConnection and lowered in both connection callbacks, so overlapping
     * calls cannot start a second handshake.
     */
    private boolean isClientConnecting = false;//是否正在连接库，防止重复
    /**
     * The order id from the latest buy call; consume events and restored-purchase events attach
     * this value rather than one read from the purchase.
     */
    private String orderId = "";

    /**
     * Cached "init" JSON from the first successful price query; once it is set, getIapInfo replays
     * it and queries nothing.
     */
    public String queryItemInfoJsonString;
    /**
     * The last id list given to getIapInfo, kept so a successful connection can rerun the price
     * query.
     */
    public ArrayList<String> getIapInfoPids;
    private xxIap() {
    }

    // 支付回调中心
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

            // An OK code with a null list also falls to the else branch and is reported as code 1
            // with the debug message.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                xxHelper.inst.log("预购买成功!" + list.toString());
                for (Purchase purchase : list) {
                    // Pending purchases, allowed by enablePendingPurchases, are skipped here;
                    // queryPurchasesAsync can pick them up after a later successful connection
                    // once they complete.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        xxHelper.inst.log("订单尚未完成支付 " + purchase.toString());
                        continue;
                    }
                    // Consumption runs asynchronously and reports its own "consume" event; the
                    // "buy" event below does not wait for it.
                    consumePurchase(purchase);//消费商品

                    if (iapCb != null) {
                        String json = null;
                        try {
                            // Only the first product id of the purchase is sent. If building
                            // fails, json stays null and the callback still fires with null.
                            json = new JSONObject()
                                    .putOpt("code", 0)
                                    .putOpt("type", "iap")
                                    .putOpt("action", "buy")
                                    .putOpt("pid", purchase.getProducts().get(0))
                                    .toString();
                        } catch (JSONException e) {
                        }
                        iapCb.onEvent(0, json);
                    }
                }
            } else {
                String errmsg = billingResult.getDebugMessage();
                int code = 1;
                // A user cancel gives code 5 and fixed text, and any other failure gives code 1
                // with the store's debug message; the same code is passed as the event's first
                // argument.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    errmsg = "用户取消支付";
                    code = 5;
                }

                String json = null;
                try {
                    json = new JSONObject()
                            .putOpt("type", "iap")
                            .putOpt("action", "buy")
                            .putOpt("code", code)
                            .putOpt("msg", errmsg)
                            .toString();
                } catch (JSONException e) {
                }

                if (iapCb != null) {
                    iapCb.onEvent(code, json);
                }
                xxHelper.inst.error("支付错误" + errmsg);
            }
        }
    };

    /**
     * Consuming the token lets the same product be bought again. When the client is not ready, the
     * failure is reported and a reconnect starts; the store keeps the purchase unconsumed, and
     * queryPurchasesAsync after a successful setup retries it.
     */
    private void consumePurchase(Purchase purchase) {
        if (billingClient != null && billingClient.isReady()) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                    // With no callback the consume request still goes out, but its result is
                    // neither logged nor reported.
                    if (iapCb != null) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            xxHelper.inst.log("成功消耗商品" + purchase.toString());
                            String consumePurchaseJs = getConsumePurchaseJs(purchase, 0, billingResult.getDebugMessage());
                            // Code 0 on success; any other response code is collapsed to 1 in the
                            // branch below, and the debug message travels in "msg".
                            iapCb.onEvent(0, consumePurchaseJs);
                        } else {//消耗失败
                            xxHelper.inst.log("消耗商品失败 " + purchase.toString());
                            String consumePurchaseJs = getConsumePurchaseJs(purchase, 1, billingResult.getDebugMessage());
                            iapCb.onEvent(1, consumePurchaseJs);
                        }
                    }
                }
            });
        } else {
            xxHelper.inst.log("消耗商品失败 billingclient is not ready! " + purchase.toString());
            if (iapCb != null) {
                String consumePurchaseJs = getConsumePurchaseJs(purchase, 1, "billingclient is not ready");
                iapCb.onEvent(1, consumePurchaseJs);
            }
            //消耗商品,签收可能会失败，那么需要重新连接一下 startConnect()
            startConnect();
        }
    }

    /**
     * Builds the "consume" event from the purchase's token, quantity and first product id. putOpt
     * skips null values, so a null message leaves "msg" out.
     */
    private String getConsumePurchaseJs(Purchase purchase, int code, String msg) {
        String pid = purchase.getProducts().get(0);
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject
                    .putOpt("code", code)
                    .putOpt("type", "iap")
                    .putOpt("action", "consume")
                    .putOpt("msg", msg)
                    .putOpt("token", purchase.getPurchaseToken())
                    .putOpt("orderId", purchase.getOrderId())//订单号
                    .putOpt("quantity", purchase.getQuantity())
                    .putOpt("pid", pid)
                    .putOpt("orderId", orderId);
        } catch (JSONException e) {
        }

        return jsonObject.toString();
    }

    /**
     * Recovers INAPP purchases that were paid but never consumed, for example when the app closed
     * before consumption finished.
     */
    private void queryPurchasesAsync() {
        xxHelper.inst.log("处理没消耗的订单开始");
        if (billingClient != null && billingClient.isReady()) {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            xxHelper.inst.log("处理没消耗的订单完成");
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // 处理购买。
                                if (list != null && !list.isEmpty()) {
                                    for (Purchase purchase : list) {
                                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                            xxHelper.inst.log("订单尚未完成支付 " + purchase.toString());
                                            continue;
                                        }
                                        // Each completed purchase is consumed and also reported as
                                        // a "buy" so the game can grant it. This event sends the
                                        // whole product list as "pid" instead of only the first
                                        // id.
                                        consumePurchase(purchase);
                                        //订单如果没消耗则需要将订单信息回调给游戏
                                        if (iapCb != null) {
                                            String json = null;
                                            try {
                                                json = new JSONObject()
                                                        .putOpt("code", 0)
                                                        .putOpt("type", "iap")
                                                        .putOpt("action", "buy")
                                                        .putOpt("pid", purchase.getProducts())
                                                        .putOpt("orderId", orderId)
                                                        .toString();
                                            } catch (JSONException e) {
                                            }
                                            iapCb.onEvent(0, json);
                                        }
                                    }
                                }
                            } else {
                                // A failed query is only logged; no event reaches the game.
                                xxHelper.inst.error("处理没消耗的订单错误" + billingResult.getDebugMessage());
                            }
                        }
                    }
            );
        } else {
            xxHelper.inst.log("处理没消耗的订单错误:billingclient is not ready!");
        }
    }

    // 开始连接
    private void startConnect() {
        // Without gameInit there is no context to build the client, so the call returns before the
        // retry counter moves.
        if (context == null) {
            xxHelper.inst.error("iap startConnect not initialize");
            return;
        }

        // Pending one-time purchases must be enabled for the client to build. Automatic service
        // reconnection lets the library re-establish a dropped connection on later calls.
        if (billingClient == null) {
             billingClient = BillingClient.newBuilder(context)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                     .enableAutoServiceReconnection()
                    .build();
            xxHelper.inst.log("initBillingClient newBuilder出来 isReady=" + billingClient.isReady());
        }

        // The old value is compared before the increment: counts 0 through 5 pass, so six attempts
        // run, and from the seventh call on it returns until a reset.
        if (connectRetryCount++ > 5 || isClientConnecting) {
            return;//重试次数超限或正在连接时不再发起连接
        }

        isClientConnecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                xxHelper.inst.log("支付断开,需要重新连接 onBillingServiceDisconnected");
                // Clearing both the flag and the counter lets the next startConnect try again at
                // once.
                isClientConnecting = false;
                connectRetryCount = 0;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                xxHelper.inst.error("onBillingSetupFinished isReady=" + billingClient.isReady());
                isClientConnecting = false;
                // Only an OK setup resets the counter; a failed setup leaves it raised, so
                // repeated failures reach the cap.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connectRetryCount = 0;//重连记录清零
                    // Reruns a price query that getIapInfo deferred while the client was not
                    // ready. It is skipped once prices are cached or when no ids were ever
                    // requested.
                    if( inst.queryItemInfoJsonString == null && inst.getIapInfoPids!=null){
                        getIapInfo(inst.getIapInfoPids);
                    }
                    // Runs after every successful connection so leftover purchases are consumed
                    // and reported.
                    queryPurchasesAsync();
                } else {
                    xxHelper.inst.log("支付初始化 onBillingSetupFinished error " + billingResult.getDebugMessage());
                }
            }
        });
    }

    //调起买的界面
    public void buy(String pid, String orderId) {

        // Looks up details for the single product, then launches the purchase screen; the final
        // result comes only through purchasesUpdatedListener.
        if (billingClient != null && billingClient.isReady()) {
            xxHelper.inst.log("buy开始 pid:" + pid + " orderId" + orderId);
            // Stored before the async query so later consume events carry this id.
            this.orderId = orderId;
            List<QueryProductDetailsParams.Product> products = new java.util.ArrayList<QueryProductDetailsParams.Product>();
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(pid)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                        if (productDetailsList != null && !productDetailsList.isEmpty()) {

                            xxHelper.inst.log("buy 拉起购买界面:" + productDetailsList.toString());

                            // Only one product was requested, so the first entry is that product.
                            ProductDetails productDetails = productDetailsList.get(0);

                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                            );
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .setIsOfferPersonalized(true).build();
                            // The cast throws if gameInit was given a Context that is not an
                            // Activity.
                            billingClient.launchBillingFlow((Activity) context, billingFlowParams);
                        } else {
                            xxHelper.inst.log("buy 拉起购买界面失败");
                            if (iapCb != null) {
                                String json = null;
                                try {
                                    // Code 2 is sent when the store returns no details for the id.
                                    json = new JSONObject()
                                            .putOpt("code", 2)
                                            .putOpt("msg", "billing client is not ready! try again")
                                            .putOpt("type", "iap")
                                            .putOpt("action", "buy")
                                            .putOpt("pid", pid)
                                            .putOpt("orderId", orderId)
                                            .toString();
                                } catch (JSONException e) {
                                }
                                iapCb.onEvent(2, json);
                            }
                        }
                    }
                }
            });
        } else {
            xxHelper.inst.log("buy:billingclient is not ready!");
            // Code 1 means the client was not ready; the reconnect below lets the game call buy
            // again later.
            if (iapCb != null) {
                String json = null;
                try {
                    json = new JSONObject()
                            .putOpt("code", 1)
                            .putOpt("msg", "try again!")
                            .putOpt("type", "iap")
                            .putOpt("action", "buy")
                            .putOpt("pid", pid)
                            .putOpt("orderId", orderId)
                            .toString();
                    iapCb.onEvent(1, json);
                } catch (JSONException e) {
                }
            }

            startConnect();
        }
    }

    public void onResume() {
        
    }

    /**
     * 初始化游戏支付内容
     *
     * @param context 上下文
     * @param cb      回调
     */
    public void gameInit(Context context, xxHelper.xxEventListener cb) {
        // A second gameInit is ignored, keeping the first context and callback.
        if (this.context != null) {
            xxHelper.inst.error("iap.initialize many times!");
            return;
        }

        this.iapCb = cb;
        this.context = context;

        // Connecting is what later runs the deferred price query and the recovery of leftover
        // purchases.
        startConnect();
    }


    /**
     * Returns one "init" event mapping product ids to formatted prices. It serves the cache,
     * queries the store, or stores the ids for a rerun once the client is ready.
     */
    public void getIapInfo(ArrayList<String> data) {

        xxHelper.inst.log("getIapInfo data:" + new JSONArray(data).toString());

        // Returning here also skips storing the ids, so no query is deferred.
        if(iapCb==null){
            return;
        }

        // Prices are fetched once per process, and later calls get the same JSON even for a
        // different id list.
        if(queryItemInfoJsonString!=null){
            iapCb.onEvent(0,queryItemInfoJsonString);
            return;
        }

        // Stored before the readiness check so onBillingSetupFinished can rerun the query with
        // these ids.
        getIapInfoPids=data;

        if (billingClient != null && billingClient.isReady()) {
            xxHelper.inst.log("getIapInfo isReady=" + billingClient.isReady());
            ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();

            for (int i = 0; i < data.size(); i++) {
                products.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(data.get(i))
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                );
            }

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        try {
                            JSONObject resData = new JSONObject();
                            List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                            if (productDetailsList != null && !productDetailsList.isEmpty()) {
                                xxHelper.inst.log("商品信息:" + productDetailsList.toString());
                                for (ProductDetails details : productDetailsList) {
                                    String pid = details.getProductId();
                                    // A product without one-time offer details throws here; the
                                    // catch below only logs, so no event is sent and nothing is
                                    // cached.
                                    String itemPrice = details.getOneTimePurchaseOfferDetails().getFormattedPrice();

                                    // Example: ids ["a","b"] yield data
                                    // {"a":{"price":...},"b":{"price":...}}; an id the store does
                                    // not return gets no entry.
                                    JSONObject jsonObject = new JSONObject().put("price", itemPrice);
                                    resData.put(pid, jsonObject);
                                }
                            }
                            String json = new JSONObject()
                                    .put("code", 0)
                                    .put("type", "iap")
                                    .put("action", "init")
                                    .put("data", resData)
                                    .toString();
                            // Cached before the event is sent; an empty data object is cached too
                            // when no details came back.
                            queryItemInfoJsonString=json;
                            iapCb.onEvent(0, json);
                            xxHelper.inst.log("返回game price info:" + json);
                        } catch (Exception e) {
                            xxHelper.inst.error("getIapInfo error:" + billingResult.getDebugMessage());
                        }
                    } else {
                        xxHelper.inst.error("getIapInfo error:" + billingResult.getDebugMessage());
                        // Code 3 for a failed query; the cache stays empty, so a later call
                        // queries the store again.
                        iapCb.onEvent(3, "{\"code\":3,\"type\":\"iap\",\"action\":\"init\",\"msg\":\"" + billingResult.getDebugMessage() + "\"}");
                    }
                }
            });

        } else {
            // No event is sent here; the ids stored above are queried again once setup succeeds.
            xxHelper.inst.error("getIapInfo billingClient is null");

            startConnect();
        }
    }
}
