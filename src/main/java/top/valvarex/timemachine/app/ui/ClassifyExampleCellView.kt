package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.HighlightIconMapper
import top.valvarex.timemachine.app.util.TokenManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * 分类精选片段卡片：根据分类 ID 加载并展示精选片段
 */
@Composable // 声明一个Compose可组合函数
fun ClassifyExampleCellView( // 定义组合函数：分类精选片段卡片
    classId: Int, // 分类 ID，用于从后端获取该分类的精选片段
    selectedType: String, // 当前函数内未使用
    title: String? = null, // 可选的附加说明文字，非空时显示在卡片底部
    modifier: Modifier = Modifier, // 外部可传 Modifier 控制卡片布局
    onClick: ((classify: ASRClassify) -> Unit)? = null, // 可选点击回调，回调参数为后端返回的 ASRClassify 实体
) { // 函数参数列表结束
    var isLoading by remember { mutableStateOf(true) } // 本地状态：表示是否正在加载数据
    var error by remember { mutableStateOf<String?>(null) } // 本地状态：保存错误信息字符串，null 表示无错误
    var classify by remember { mutableStateOf<ASRClassify?>(null) } // 本地状态：保存后端返回的 ASRClassify 对象，初始为 null
    val context = LocalContext.current // 从 Compose 获取当前 Android Context，用于 HTTP 请求

    // 仅在 classId 变化时重新拉取数据
    LaunchedEffect(classId) {  // LaunchedEffect：在指定键变化时启动协程
        isLoading = true // 开始加载，显示加载状态
        error = null // 清空上一次可能的错误信息
        // Clearing classify matters because the when below checks classify first. Without this,
        // the previous class's card would stay visible while the new classId loads.
        classify = null // 清空上一次的结果
        try { // 进入 try 块，捕获网络或解析异常
            classify = requestClassifyFromServer(context, classId) // 调用挂起函数发起请求，解析结果保存至 classify 状态，供后续渲染使用
            isLoading = false // 请求完成，隐藏加载状态
        } catch (e: CancellationException) { // classId 变化取消了本次加载：不是错误，状态归新的加载
            throw e
        } catch (e: Exception) { // 捕获请求或解析过程中抛出的异常
            // The message may be the server's raw error body, which is passed through from
            // requestClassifyFromServer.
            error = e.message ?: "加载失败" // 保存错误消息，供 UI 显示
            isLoading = false // 停止加载状态
        } // try-catch 块结束
    } // LaunchedEffect 块结束

    when { // 根据状态选择显示不同的界面内容
        // A loaded result takes priority over the loading and error states.
        classify != null -> { // 已成功获取 classify 数据，显示数据内容
            ClassifyExampleContent(
                classify = classify!!,
                title = title,
                modifier = modifier,
                onClick = onClick
            )
        }
        // The loading state is checked before error, so it wins if both are set.
        isLoading -> { // 正在加载状态，显示加载提示 UI
            LoadingState(modifier = modifier) // 调用封装的加载状态 UI
        }
        // If none of the three branches matches, nothing is drawn.
        error != null -> { // 请求出错且 classify 为 null，显示错误 UI
            ErrorState( // 调用封装的错误状态 UI，error 必定非 null
                message = error!!,
                modifier = modifier // 传递外部 Modifier
            )
        }
    } // when 结束
} // ClassifyExampleCellView 函数结束

/**
 * 精选片段内容 UI
 */
@Composable // 声明组合函数
private fun ClassifyExampleContent( // 渲染已获取到的精选片段内容
    classify: ASRClassify, // 已获取的 ASRClassify 数据对象
    title: String?, // 可选的说明文字，非空时显示在卡片底部
    modifier: Modifier = Modifier, // 外部传入的 Modifier
    onClick: ((ASRClassify) -> Unit)? = null // 可选点击回调，返回 classify 对象
) { // 子函数参数列表结束
    val context = LocalContext.current // 获取 Compose 环境下的 Context（用于图标资源解析）

    Box( // 卡片容器：背景图 + 内容
        modifier = modifier
            .fillMaxWidth() // 卡片宽度填充父容器可用宽度
            .clip(RoundedCornerShape(12.dp)) // 圆角裁剪
            .then(
                if (onClick != null) Modifier.clickable { onClick(classify) } else Modifier // 仅在有回调时可点击
            )
    ) { // Box 内容开始
        val backgroundResId = HighlightIconMapper.getDrawableIdByName(context, "cell_bg_expanded") // 背景图资源 ID，0 表示未找到
        if (backgroundResId != 0) { // 找到背景图时铺满卡片
            // matchParentSize does not affect the Box's measured size. The card's height comes
            // from the content Column alone.
            Image(
                painter = painterResource(backgroundResId),
                contentDescription = null, // 装饰性图片，无需无障碍描述
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.FillBounds
            )
        } else { // 未找到背景图时退回纯色背景
            Box(modifier = Modifier.matchParentSize().background(Color(0xFFFFF9F3)))
        }

        Column( // 卡片内容竖向排列
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp), // 内部边距为 12.dp
            verticalArrangement = Arrangement.spacedBy(12.dp) // 子元素之间垂直间距为 12.dp
        ) { // Column 内容开始
            Row( // 横向布局：图标 + 文字区域
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) { // Row 内容开始
                val segmentTag = classify.segmentTag
                // "N/A" is handled like a missing tag and gets the default star with a generic
                // description.
                if (!segmentTag.isNullOrEmpty() && segmentTag != "N/A") { // 有有效标签时按标签查找图标
                    val iconResId = HighlightIconMapper.getDrawableIdByName( // 把标签转换为 drawable 名称，再解析为资源 ID
                        context,
                        HighlightIconMapper.mapTitleToHighlight(segmentTag)
                    )
                    // The tag maps to a name that may have no drawable, so a missing drawable also
                    // falls back to the star, labelled with the tag.
                    if (iconResId != 0) { // 找到对应图标资源
                        Image(
                            painter = painterResource(iconResId),
                            contentDescription = segmentTag,
                            modifier = Modifier.size(40.dp),
                            contentScale = ContentScale.Fit
                        )
                    } else { // 未找到图标时使用默认图标
                        Icon(
                            imageVector = Icons.Default.Star,
                            contentDescription = segmentTag,
                            modifier = Modifier.size(40.dp),
                            tint = Color(0xFFFF8A00)
                        )
                    }
                } else { // 无有效标签时使用默认图标
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = "精选片段",
                        modifier = Modifier.size(40.dp),
                        tint = Color(0xFFFF8A00)
                    )
                }

                // The text column gets the width left after the 40dp icon, two 12dp gaps and the
                // 8dp spacer. For 300dp of inner width, that leaves 300 − 40 − 24 − 8 = 228dp.
                Column( // 文字区域，占满剩余宽度
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // smr is checked only for emptiness, while crr and prr are also null-checked
                    // before the !! below.
                    if (classify.smr.isNotEmpty()) { // 非空时才显示 smr
                        Text(
                            text = classify.smr,
                            color = Color(0xFF2F2F2F),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    if (!classify.crr.isNullOrEmpty()) { // 非空时才显示 crr
                        Text(
                            text = classify.crr!!,
                            color = Color(0xFF2F2F2F),
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    if (!classify.prr.isNullOrEmpty()) { // 非空时才显示 prr
                        Text(
                            text = classify.prr!!,
                            color = Color(0xFF2F2F2F),
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                } // 文字区域 Column 结束
                // The Row's 12dp spacing also applies before this spacer, so the trailing gap is
                // 12 + 8 = 20dp.
                Spacer(modifier = Modifier.width(8.dp)) // 右侧留出 8.dp 间隔
            } // Row 结束

            // Both null and "" hide the title line.
            if (!title.isNullOrEmpty()) { // 说明文字非空时显示在底部
                Text(
                    text = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    color = Color(0xFF5D5D5D),
                    fontSize = 12.sp
                )
            }
        } // Column 结束
    } // Box 结束
} // ClassifyExampleContent 结束

/** 加载中的占位 UI（以函数形式封装，便于替换/扩展） */
@Composable
private fun LoadingState(modifier: Modifier = Modifier) { // 显示加载状态 UI
    Row( // 加载圈 + 提示文字横向排列
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Gray.copy(alpha = 0.06f)) // 浅灰色背景
            .padding(12.dp), // 内边距
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically // 纵向居中
    ) { // Row 内容开始
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp) // 小尺寸加载圈
        Text(text = "加载精选片段...", color = Color.Gray, fontSize = 12.sp) // 加载提示文本
    } // Row 结束
} // LoadingState 结束

/** 错误占位 UI（封装错误展示） */
@Composable
private fun ErrorState(message: String, modifier: Modifier = Modifier) { // 错误状态显示函数
    Text( // 显示错误消息
        text = message,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Gray.copy(alpha = 0.06f))
            .padding(12.dp),
        color = Color.Gray,
        fontSize = 12.sp
    )
}

/** 私有辅助函数：真正发 HTTP 请求并解析返回体到 ASRClassify（在协程内部被调用） */
private suspend fun requestClassifyFromServer(context: Context, classId: Int): ASRClassify // 挂起函数，执行网络请求并返回解析后的对象
{ // 函数体开始
    // All blocking I/O, including the token fetch, runs on the IO dispatcher. The caller's
    // coroutine only suspends.
    return withContext(Dispatchers.IO) { // 切换到 IO 线程进行阻塞操作
        val tokenManager = TokenManager.getInstance(context) // 获取 TokenManager 单例以处理令牌逻辑
        // classId is inserted as a plain integer path segment, so no encoding is needed.
        val urlStr = "${ApiConfig.getBaseUrl()}/classify/id/$classId" // 拼接后端接口地址，直接使用整数 id
        val url = URL(urlStr)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET" // HTTP 方法 GET
        connection.setRequestProperty("Content-Type", "application/json") // 请求头：JSON
        connection.setRequestProperty("Accept", "application/json") // 请求头：接受 JSON
        // Both limits are in milliseconds, so 30 s to connect and 30 s per blocking read.
        connection.connectTimeout = 30_000 // 连接超时
        connection.readTimeout = 30_000 // 读取超时

        // The token is fetched before responseCode is read, so the header is set before the
        // connection is made.
        try { // 获取令牌失败时抛出带说明的异常
            val token = tokenManager.getValidAccessToken() // 获取可用的 access token
            connection.setRequestProperty("Authorization", "Bearer $token") // 将 token 放入 Authorization 头
        } catch (e: CancellationException) { // 取消照常传出，不包装成令牌失败
            throw e
        } catch (e: Exception) {
            // Token failures are rethrown with a prefixed message. The card shows that message
            // instead of a network error.
            throw Exception("获取认证令牌失败: ${e.message}")
        }

        // Reading responseCode performs the actual connect and request.
        val status = connection.responseCode // 读取 HTTP 响应码
        if (status == HttpURLConnection.HTTP_OK) { // 如果返回 200
            val inputStream = connection.inputStream // 取得输入流（正常返回）
            // use closes the stream even when parsing throws.
            inputStream.use { stream -> // 使用 inputStream 自动关闭资源
                val reader = BufferedReader(InputStreamReader(stream)) // 缓冲读取器
                val content = reader.readText() // 读取全部文本

                val gson = Gson() // Gson JSON 解析器实例
                try { // 进入解析 try 块
                    // Gson yields null for an empty body, so both branches can produce null and
                    // the !! throws. That throw is caught below and reported as a parse failure. A
                    // top-level JSON array fails the Map parse and is reported the same way.
                    val map = gson.fromJson(content, Map::class.java) // 先解析为 Map，以检测包装结构
                    // A body with a "data" key is treated as an envelope, and only its "data"
                    // value is parsed as ASRClassify. Any other object is parsed whole.
                    if (map != null && map.containsKey("data")) { // 若返回包含 data 字段（通用封装）
                        // The value was parsed into generic maps and lists, so it is serialized
                        // back to JSON before it can be parsed as the typed class.
                        val dataJson = gson.toJson(map["data"]) // 先把 data 部分还原为 JSON 字符串
                        gson.fromJson(dataJson, ASRClassify::class.java)!! // 再把 data 解析为 ASRClassify
                    } else { // 否则直接把整个 JSON body 转为 ASRClassify
                        gson.fromJson(content, ASRClassify::class.java)!!
                    }
                } catch (e: Exception) { // 捕获解析过程中的异常
                    throw Exception("解析响应数据失败: ${e.message}") // 抛出带更具体信息的异常，供上层捕获处理
                } // try-catch 块结束
            } // inputStream.use 结束
        } else { // HTTP 状态码非 200
            // Any exception thrown while reading the error body is swallowed. The fallback message
            // is used instead.
            val errorMsg = try { // 读取错误流失败时退回默认消息
                connection.errorStream?.use { stream -> // 读取错误流（如果有）
                    val reader = BufferedReader(InputStreamReader(stream))
                    reader.readText()
                }
            } catch (e: Exception) {
                null
            }
            // A non-200 body text becomes the exception message, and the card shows it verbatim.
            // With no error body, a 404 shows "加载失败，状态码: 404".
            throw Exception(errorMsg ?: "加载失败，状态码: $status")
        }
    } // withContext 块结束
} // requestClassifyFromServer 结束
