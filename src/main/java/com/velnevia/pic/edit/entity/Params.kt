/*
 * Constant key names for the pay type and order page values.
 */
package com.velnevia.pic.edit.entity

object Params {
    const val payType = "PayType"  //支付方式
    const val orderUrl = "OrderUrl" //对应网页请求链接
}
