package com.velnevia.pic.edit.loginAndVip.model

class ApiModel(var code: Int = 0, var msg: String = "", var obj: UserModel = UserModel())
