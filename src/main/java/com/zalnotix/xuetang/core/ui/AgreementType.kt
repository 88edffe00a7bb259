/*
 * Pairs each agreement's display title with the name of the asset file that holds its text.
 */
package com.zalnotix.xuetang.core.ui

/** 协议类型（标题 + assets 文件名）。*/
enum class AgreementType(val title: String, val asset: String) {
    PRIVACY("用户隐私协议", "agreement_privacy.txt"),
    MEMBER("会员服务协议", "agreement_member.txt"),
}
