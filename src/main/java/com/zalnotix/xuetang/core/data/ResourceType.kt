package com.zalnotix.xuetang.core.data

/** 资源大类 */
enum class ResourceType { ENGLISH, CHINESE }
