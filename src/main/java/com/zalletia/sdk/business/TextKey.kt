/*
 * Message keys, each naming an Android string resource that getLocalizedText looks up by name.
 * resId holds that name as text, not an R id. The constant's own name is the fallback text and
 * LocalizedException's default message, so renaming a constant changes what users may see.
 */
package com.zalletia.sdk.business

enum class TextKey(val resId: String) {
    UIUpdateTitle("zalletia_res_text_ui_update_title"),

    UIButtonOK("zalletia_res_text_ui_button_ok"),

    UIButtonCancel("zalletia_res_text_ui_button_cancel"),

    UINoticeTitle("zalletia_res_text_ui_notice_title"),

    Success("zalletia_res_text_success"),

    Unknown("zalletia_res_text_unknown"),

    Fail("zalletia_res_text_fail"),

    NotReady("zalletia_res_text_not_ready"),

    /**
     * Shares its resource with ChargeTransactionTimeout, so both show the same text.
     */
    Timeout("zalletia_res_text_time_out"),

    FailWithRetry("zalletia_res_text_fail_with_retry"),

    /**
     * Shares its resource with ChargeParamsError.
     */
    AppParamsError("zalletia_res_text_params_error"),

    LoginFail("zalletia_res_text_login_fail"),

    LoginCancel("zalletia_res_text_login_cancel"),

    /**
     * LoginNoSupport, AdNotSupport and ChargeNotSupport all point to one resource, so editing that
     * string changes all three messages.
     */
    LoginNoSupport("zalletia_res_text_not_support"),

    LinkAlready("zalletia_res_text_link_already"),

    LinkTypeInValid("zalletia_res_text_link_type_invalid"),

    AdNotSupport("zalletia_res_text_not_support"),

    AdFail("zalletia_res_text_ad_fail"),

    AdRewardFail("zalletia_res_text_ad_reward_fail"),

    AdAppOpenStop("zalletia_res_text_ad_app_open_stop"),

    ChargeNotSupport("zalletia_res_text_not_support"),

    ChargeParamsError("zalletia_res_text_params_error"),

    ChargeProductFail("zalletia_res_text_charge_product_fail"),

    ChargeProductError("zalletia_res_text_charge_product_error"),

    ChargeOrderFail("zalletia_res_text_charge_order_fail"),

    ChargeTransactionInvalid("zalletia_res_text_charge_transaction_invalid"),

    ChargeTransactionCancel("zalletia_res_text_charge_transaction_cancel"),

    ChargeTranscationOwned("zalletia_res_text_charge_transaction_owned"),

    ChargeTransactionPending("zalletia_res_text_charge_transaction_pending"),

    ChargeTransactionFail("zalletia_res_text_charge_transaction_fail"),

    ChargeTransactionTimeout("zalletia_res_text_time_out"),

    ChargeNotifyDelay("zalletia_res_text_charge_notify_delay"),

    TransferDataInvalid("zalletia_res_text_transfer_data_invalid"),

    TransferDataNotFound("zalletia_res_text_transfer_data_not_found"),

    TransferiCloudDisabled("zalletia_res_text_transfer_icloud_disabled");

}
