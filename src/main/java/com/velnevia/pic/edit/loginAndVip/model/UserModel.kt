package com.velnevia.pic.edit.loginAndVip.model

/** The user the API returns in ApiModel.obj. loginType "1" = registered by username. */
class UserModel(
    var id: Int = 0,
    var username: String = "",
    var nickName: String = "",
    var password: String = "",
    var loginType: String = "",
    var isVip: Int = 0
)
