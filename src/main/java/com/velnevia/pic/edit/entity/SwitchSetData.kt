/*
 * Switch settings payload: VIP requirement flag, false by default, and pay referer.
 */
package com.velnevia.pic.edit.entity

class SwitchSetData{
    var if_need_vip = false//是否需要vip，true，false，
    var payReferer = ""//支付请求头
}
