/*
 * Lists four states, IDLE, RUNNING, DONE and FAILED, as one enum.
 */
package com.zalnotix.xuetang.core.ui

enum class DownloadPhase{IDLE,RUNNING,DONE,FAILED}
