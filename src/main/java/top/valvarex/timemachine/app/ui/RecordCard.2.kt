package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chat.RecordViewModel
import top.valvarex.timemachine.app.model.ASRClassify
import java.io.File
import kotlin.math.absoluteValue

@Composable
fun RecordCardPagerForViewModel(
    pagerState: PagerState,
    dataList: List<ASRClassify>,
    viewModel: RecordViewModel,
    playIndex: Int,
    index: Int = 0,
    flipped: Boolean = false,
    onPlayFromIndex: (Int) -> Unit,
    onTapCard: (ASRClassify) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on viewModel, so the same listener instance survives recompositions and is rebuilt
    // only when the view model changes.
    val cardListener = remember(viewModel) {
        object : ClassifyListener {
            override fun onClassifyStart(context: Context, classify: ASRClassify) {
                viewModel.classify(context, classify)
            }

            override fun onClassifyDone(
                context: Context,
                classify: ASRClassify,
                imageFile: File,
                onComplete: (Int) -> Unit
            ) {
                viewModel.uploadImage(context, classify, imageFile, onComplete)
            }

            /**
             * A failed classification removes the record instead of leaving it unclassified.
             */
            override fun onClassifyFailed(context: Context, classify: ASRClassify) {
                viewModel.deleteItem(context, classify)
            }
        }
    }
    RecordCardPager(
        pagerState = pagerState,
        dataList = dataList,
        actions = cardListener,
        playIndex = playIndex,
        index = index,
        flipped = flipped,
        onPlayFromIndex = onPlayFromIndex,
        onTapCard = onTapCard,
        modifier = modifier
    )
}

@Composable
fun RecordCardPager(
    pagerState: PagerState,
    dataList: List<ASRClassify>,
    actions: ClassifyListener,
    playIndex: Int,
    index: Int = 0,
    flipped: Boolean = false,
    onPlayFromIndex: (Int) -> Unit,
    onTapCard: (ASRClassify) -> Unit,
    modifier: Modifier = Modifier
) {
    HorizontalPager(
        state = pagerState,
        contentPadding = PaddingValues(horizontal = 30.dp),
        pageSpacing = 10.dp,
        modifier = modifier
    ) { page ->
        val data = dataList.getOrNull(page) ?: return@HorizontalPager
        // Distance in pages from the settled page, including drag progress, clamped to 0..1. A
        // neighbour at offset 1 scales to 1 - 0.086 ≈ 0.914, and pages farther away stay at that
        // size.
        val pageOffset = (pagerState.currentPage - page + pagerState.currentPageOffsetFraction)
            .absoluteValue
            .coerceIn(0f, 1f)
        // Cards shrink as they move away from the current page.
        val scale = 1f - 0.08602148f * pageOffset
        val isCurrentPage = page == pagerState.currentPage

        recordActivityCard(
            data,
            actions,
            isCurrentPage,
            playIndex,
            index,
            flipped,
            onPlayFromIndex,
            remember(onTapCard, data) { { onTapCard(data) } },
            Modifier.graphicsLayer {
                scaleX = scale
                scaleY = scale
                // Scaling about the centre keeps a shrunken card centred in its slot.
                transformOrigin = TransformOrigin.Center
            }
        )
    }
}

@Composable
internal fun RecordCardTagRow(
    data: ASRClassify
) {
    // Tag order is at most three keyWords, then user tags. Each user tag is trimmed, dropped if
    // blank or "N/A", and cut to 4 characters, so " weekend " becomes "week". The list is rebuilt
    // only when data changes.
    val keywords = remember(data) {
        val tags = mutableListOf<String>()
        data.keyWords?.take(3)?.forEach { tags += it }
        data.userTag?.forEach { tag ->
            val text = tag.trim()
            if (text.isNotEmpty() && text != "N/A") {
                tags += text.take(4)
            }
        }
        tags
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the first sensitive period is shown, ahead of the tags. A null or empty list shows
        // nothing.
        data.sensitivePeriods?.firstOrNull()?.let { period ->
            Surface(
                modifier = Modifier.padding(end = 8.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFFFF1E0),
                shadowElevation = 2.dp
            ) {
                Text(
                    text = period,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Color(0xFF212121),
                    fontSize = 12.sp
                )
            }
        }
        keywords.forEach { keyword ->
            Surface(
                modifier = Modifier.padding(end = 8.dp),
                shape = RoundedCornerShape(4.dp),
                color = Color(0xFFFFF1E0).copy(alpha = 0.5f)
            ) {
                Text(
                    text = keyword,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color(0xFF212121),
                    fontSize = 12.sp
                )
            }
        }
    }
}
