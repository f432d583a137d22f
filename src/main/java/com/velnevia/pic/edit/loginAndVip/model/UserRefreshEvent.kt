/*
 * Another empty marker class; only its type distinguishes its instances.
 */
package com.velnevia.pic.edit.loginAndVip.model

class UserRefreshEvent
