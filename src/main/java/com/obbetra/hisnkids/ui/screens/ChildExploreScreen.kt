/*
 * Draws a search field above the results, and passes the trimmed query to onSearch when the child
 * submits with the keyboard action or the search icon. The caller supplies the results and the
 * searching flag. The screen keeps only the query text and whether a search has been submitted,
 * which decides between the empty-result message and the list.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.model.ChildProfile

/**
 * Search for the child: a query field and the policy-filtered results.
 */
@Composable
fun ChildExploreScreen(
    activeProfile: ChildProfile?,
    searchResults: List<VideoSummary>,
    isSearching: Boolean,
    onSearch: (String) -> Unit,
    onVideoSelected: (VideoSummary) -> Unit
) {
    // rememberSaveable keeps the typed query across recreation of the screen, such as a rotation.
    var query by rememberSaveable { mutableStateOf("") }
    // Separates "nothing searched yet" from "searched and found nothing", so the no-results text
    // appears only after a submit.
    var searched by rememberSaveable { mutableStateOf(false) }
    // Blank queries are ignored. Others are trimmed first, so "  cats " is sent as "cats".
    val submit = { if (query.isNotBlank()) { searched = true; onSearch(query.trim()) } }
    Column(Modifier.fillMaxSize()) {
        // The placeholder suggests the active child's first interest. With no profile or no
        // interests, it falls back to a fixed word.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text("ابحث عن ${activeProfile?.interests?.firstOrNull() ?: "قصص"}…") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { submit() }),
            trailingIcon = { IconButton(onClick = submit) { Icon(Icons.Filled.Search, contentDescription = "ابحث") } },
            modifier = Modifier.fillMaxWidth().padding(12.dp).testTag("searchField")
        )
        // Searching takes precedence over results. Before any search, the else branch shows the
        // list, which may be empty.
        when {
            // The spinner fills the screen in place of any earlier results.
            isSearching -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // Both conditions must hold, so results left over from an earlier search are still
            // listed while they are not empty.
            searched && searchResults.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("لا توجد نتائج مناسبة", style = MaterialTheme.typography.titleMedium)
            }
            else -> VideoList(searchResults, false, {}, onVideoSelected, Modifier.testTag("searchResults"))
        }
    }
}
