package com.velnevia.pic.edit.config

object ServiceConfig {
    const val showCustomerService = false
    const val customerServiceQq = ""
}
