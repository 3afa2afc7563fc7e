/*
 * Builds the item lambda for a lazy chat list: each index looks up its stored message, draws the
 * bubble and may add a row of small actions. Edit clicks hand the message to the screen through
 * the shared editTarget state, and retry clicks go to the view model. The sending state is read
 * inside the item, so the actions appear and disappear as an exchange starts and ends.
 */
package com.eldarix.sonoscope.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.eldarix.sonoscope.data.ChatProject
import com.eldarix.sonoscope.data.StoredMessage
import com.eldarix.sonoscope.ui.i18n.AppStrings

// Item content for the chat message list: a bubble, plus an edit action on user
// messages and a retry action on the last message while nothing is being sent.
fun AssistantScreenChatDetailMessageItemClosure(
    items: List<StoredMessage>, project: ChatProject,
    sending: State<Boolean>, vm: AssistantViewModel,
    editTarget: MutableState<StoredMessage?>, s: AppStrings,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val msg = items[index]
    val isUser = msg.role == "user"
    val isLast = index == project.messages.size - 1

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        MessageBubble(isUser, msg.content)

        // Actions show only while nothing is being sent, and only on user messages or the last
        // message. A last message from the user gets both edit and retry. isLast is measured
        // against project.messages, not items, so the two lists are expected to match in length.
        if (!sending.value && (isUser || isLast)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                if (isUser) {
                    IconButton(
                        onClick = AssistantScreenChatDetailEditClickClosure(msg, editTarget),
                        modifier = Modifier.size(28.dp),
                        content = AssistantScreenChatDetailEditIconClosure(s)
                    )
                }
                if (isLast) {
                    IconButton(
                        onClick = AssistantScreenChatDetailRetryClickClosure(vm),
                        modifier = Modifier.size(28.dp),
                        content = AssistantScreenChatDetailRetryIconClosure(s)
                    )
                }
            }
        }
    }
}
