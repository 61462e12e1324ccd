/*
 * Tracks whether the user holds the yearly subscription through the Play Billing client and starts
 * the purchase screen for it. One shared instance comes from inst(), and create must run first
 * because it builds the client that the other billing methods call. When the connection is set up,
 * create queries existing subscription purchases, stores the outcome in m_stat and m_statStr, and
 * acknowledges matching purchases. After an OK setup, the same callback also fetches the product
 * details and launches the billing flow. Purchases finished in a flow come back through
 * purchasesUpdatedListener to handlePurchase, while isReady, isSubscribed and getDbgInfo only read
 * the stored fields.
 */
package com.talmezo.renta;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class PurchaseHndl {
    /**
     * The empty-string concatenation turns a null argument into the text "null" before it reaches
     * Utils.logv under the PurchaseHndl tag.
     */
    private static void _log(String s) {
        Utils.logv("PurchaseHndl", "" + s);
    }

    /**
     * Created eagerly when the class loads, so inst() never returns null, but the billing client
     * inside stays null until create runs.
     */
    private static PurchaseHndl _purchaseHndl = new PurchaseHndl();
    public static PurchaseHndl inst() {
        return _purchaseHndl;
    }

    /**
     * Non is the starting value, and the purchase query callback in create replaces it with
     * Subscribed or NotSubscribed.
     */
    public enum Stat {
        Non,
        Buzy,
        Subscribed,
        NotSubscribed
    }

    /**
     * Bit set that records how far acknowledgePurchase got: 1 entered, 2 request sent for an
     * unacknowledged PURCHASED purchase, 4 store answered OK, 8 any other answer. Bits are only
     * ever added, so a successful first acknowledgement leaves 1|2|4 = 7.
     */
    int _purchase_stat = 0;

    /**
     * Set on the client in create, so it receives the result of every billing flow launched from
     * this class. Only an OK code with a non-null list reaches handlePurchase, once per purchase.
     * A cancel is only logged, and any other code is logged together with its number.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, list) -> {
        _log("purchasesUpdatedListener");
        if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                && (list != null)) {
            _log("USER_OK");
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.USER_CANCELED) {
            _log("USER_CANCELED");
        } else {
            _log("USER_CANCELED:" + billingResult.getResponseCode());
        }
    };

    public void onDestroy() {

    }

    /**
     * Null until create runs, and acknowledgePurchase, handlePurchase and onBuyYearlyClicked all
     * dereference it, so they depend on create having been called.
     */
    private BillingClient billingClient = null;
    /**
     * Written from the purchase query callback, which the billing library calls asynchronously,
     * and read by isReady and isSubscribed.
     */
    Stat m_stat = Stat.Non;
    /**
     * Result code of _onQueryPurchasesResponse followed directly by the billing debug message,
     * with no separator between them.
     */
    String m_statStr = "";
    /**
     * Progress marker for create: 0 before setup finishes, 1 after an OK setup, 2 once product
     * details arrived, 3 after a setup with any other code.
     */
    int m_stat2 = 0;
    /**
     * The Activity passed here is captured and later used to launch the billing flow from the
     * product-details callback.
     */
    public void create(MainActivity context) {
        _log("create 0");
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        _log("create 1");

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                _log("onBillingSetupFinished");
                    // Issued before the setup code is checked, so this purchase query runs even
                    // when setup did not return OK.
                    PurchaseHndl.this.billingClient.queryPurchasesAsync(QueryPurchasesParams
                                    .newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build(), new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                                    // Any nonzero reason maps to NotSubscribed. For example, an OK
                                    // query with an empty list gives code 4, so m_stat becomes
                                    // NotSubscribed and m_statStr starts with 4.
                                    int code = _onQueryPurchasesResponse(billingResult, list);
                                    m_stat = code == 0? Stat.Subscribed : Stat.NotSubscribed;
                                    m_statStr = code + billingResult.getDebugMessage();
                                }

                                // 0 = subscribed, otherwise the reason for not being subscribed
                                int _onQueryPurchasesResponse(BillingResult billingResult, List list) {
                                    // Checks run in this order, so a call where both arguments are
                                    // null returns 1. Codes 2 to 4 then cover a missing result, a
                                    // non-OK code and an empty list.
                                    if (list == null) {
                                        return 1;
                                    }

                                    if (billingResult == null) {
                                        return 2;
                                    } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                                        return 3;
                                    } else if (list.size() == 0) {
                                        return 4;
                                    }

                                    // The loop goes on after a match, so every matching entry is
                                    // acknowledged, not only the first.
                                    boolean isNotSubscribed = true;
                                    for (int i = 0; i < list.size(); i++) {
                                        // Matches by searching each entry's string form for the
                                        // productId key with the yearly id, including the quotes
                                        // and the trailing comma. Entries for other products leave
                                        // the flag set.
                                        if (list.get(i).toString().contains(String.format("\"productId\":\"%s\",", "infinite_renta_yearly"))) {
                                            isNotSubscribed = false;
                                            // Acknowledgement is requested inside the query
                                            // callback, and its outcome reaches only
                                            // _purchase_stat later, never the returned code.
                                            acknowledgePurchase((Purchase)list.get(i));
                                        }
                                    }

                                    if (isNotSubscribed) {
                                        return 5;
                                    } else {
                                        return 0;
                                    }
                                }
                            }
                    );

                    // Only this branch goes on to the store: it queries the yearly product and
                    // opens the purchase screen as soon as the details arrive.
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        m_stat2 = 1;
                        _log("B BillingClient.BillingResponseCode.OK");

                        QueryProductDetailsParams queryProductDetailsParams =
                                QueryProductDetailsParams.newBuilder()
                                        .setProductList(
                                                ImmutableList.of(
                                                        QueryProductDetailsParams.Product.newBuilder()
                                                                .setProductId("infinite_renta_yearly")
                                                                .setProductType(BillingClient.ProductType.SUBS)
                                                                .build()))
                                        .build();

                                // Builds the flow from the first returned product without setting
                                // an offer token, unlike onBuyYearlyClicked, which passes the
                                // first subscription offer's token.
                                billingClient.queryProductDetailsAsync(
                                        queryProductDetailsParams,
                                        (billingResult1, productDetailsList) -> {
                                            m_stat2 = 2;
                                            _log("productDetailsList.get(0).getName():" + productDetailsList.get(0).getName());

                                            ImmutableList productDetailsParamsList = ImmutableList.of(
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(productDetailsList.get(0))
                                                            .build()
                                            );

                                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                    .setProductDetailsParamsList(productDetailsParamsList)
                                                    .build();

                                            // Launch the billing flow
                                            billingClient.launchBillingFlow(context, billingFlowParams);
                                        });
                    } else {
                        // Setup failed, so no details query and no billing flow follow, though the
                        // purchase query above was already issued.
                        m_stat2 = 3;
                        _log("NOT BillingClient.BillingResponseCode.OK");
                    }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Only logged, with no reconnection attempt here. The next connection happens when
                // onBuyYearlyClicked calls startConnection.
                _log("onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Sets bit 1 on every call. Only a PURCHASED purchase that is not yet acknowledged gets an
     * acknowledgement request; pending or already acknowledged purchases just log. The request is
     * asynchronous, so the closing log line runs before bit 4 or 8 is set.
     */
    private void acknowledgePurchase(Purchase purchase) {
        _purchase_stat |= 1;
        _log("acknowledgePurchase A");
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    _purchase_stat |= 2;
                    _log("acknowledgePurchase 0");
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    _log("acknowledgePurchase 1");
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        _log("acknowledgePurchase 2");
                                        _purchase_stat |= 4;
                                    } else {
                                        _log("acknowledgePurchase 3");
                                        _purchase_stat |= 8;
                                    }
                                }
                            });
                }
            }
        _log("acknowledgePurchase B");
    }

    /**
     * Consumes the purchase by its token and only logs the outcome: OK logs USER_SUCCESS, and any
     * other code is logged with its number. It does not touch m_stat, so the stored status changes
     * only through the query in create.
     */
    void handlePurchase(Purchase purchase) {
        com.android.billingclient.api.ConsumeParams consumeParams =
                com.android.billingclient.api.ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        com.android.billingclient.api.ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                _log("USER_SUCCESS");
            } else {
                _log("ConsumeResponseListener billingResult.getResponseCode()=" + billingResult.getResponseCode());
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * The productId argument is not consulted, and the answer is whatever the last purchase query
     * in create recorded. It is false while m_stat is still Non.
     */
    public boolean isSubscribed(String productId) {
        return m_stat == Stat.Subscribed;
    }

    // must be checked before isSubscribed
    public boolean isReady() {
        // True only once the purchase query has answered with either outcome, while Non and Buzy
        // give false. A false from isSubscribed therefore means "not subscribed" only after this
        // returns true.
        switch(m_stat) {
            case NotSubscribed:
            case Subscribed:
                return true;
        }
        return false;
    }

    public String getDbgInfo() {
        // Joins the four status fields with colons. For example, a successful first
        // acknowledgement gives Subscribed, then 0 with the debug message, then 2, then 7.
        return m_stat + ":" + m_statStr + ":"+ m_stat2 + ":" + _purchase_stat;
    }

    /**
     * Starts a fresh connection on the client built by create, so create must have run. After an
     * OK setup it queries the yearly product and launches a flow for it, using
     * MainActivity.getInst() rather than the Activity given to create.
     */
    public void onBuyYearlyClicked() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                _log("onBillingSetupFinished billingResult=" + billingResult);
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    _log("C BillingClient.BillingResponseCode.OK");
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                            ImmutableList.of(
                                                    QueryProductDetailsParams.Product.newBuilder()
                                                            .setProductId("infinite_renta_yearly")
                                                            .setProductType(BillingClient.ProductType.SUBS)
                                                            .build()))
                                    .build();
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult1, productDetailsList) -> {
                        // Any exception inside the details callback is caught and only logged, so
                        // a failed launch changes no status field.
                        try {
                            _log("queryProductDetailsAsync.billingResult1=" + billingResult1);
                            _log("queryProductDetailsAsync.size=" + productDetailsList.size());

                            // The query names one product id, so the loop launches one flow per
                            // product returned for it.
                            for (ProductDetails productDetails : productDetailsList) {
                                _log(productDetails.getName());
                                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        ImmutableList.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(productDetails)
                                                        // the first subscription offer available to the user
                                                        .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                                        .build()
                                        );

                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();

                                // Launch the billing flow
                                billingClient.launchBillingFlow(MainActivity.getInst(), billingFlowParams);
                            }

                        } catch (Exception e) {
                            _log(""+e);
                        }
                    });
                } else {
                    // A non-OK setup only logs: no purchase screen appears and no field changes.
                    _log("NOT A BillingClient.BillingResponseCode.OK");
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                _log("onBillingServiceDisconnected");
            }
        });
    }
}
