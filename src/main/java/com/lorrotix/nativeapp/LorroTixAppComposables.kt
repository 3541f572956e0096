package com.lorrotix.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each member holds a composable that captures no state, so call sites can reuse one shared
 * instance instead of allocating a new lambda on every recomposition.
 */
internal object `ComposableSingletons$LorroTixAppKt` {
  internal var `lambda$1315074170`: @Composable() () -> Unit = {
    Text(text = "Ваше имя")
  }

  internal var `lambda$-33367566`: @Composable() () -> Unit = {
    Text(text = "Ваше имя")
  }

  /**
   * The RowScope receiver means this label fills a Row-based slot, such as a button's content.
   */
  internal var `lambda$-1500036016`: @Composable() RowScope.() -> Unit = {
    Text(text = "Продолжить")
  }

  internal var `lambda$1072081736`: @Composable() RowScope.() -> Unit = {
    Text(text = "Сохранить")
  }

  internal var `lambda$-1210858166`: @Composable() RowScope.() -> Unit = {
    Text(text = "Управление пользователями")
  }

  internal var `lambda$-1855364370`: @Composable() RowScope.() -> Unit = {
    Text(text = "Проверить обновления")
  }

  internal var `lambda$1117673930`: @Composable() () -> Unit = {
    Text(text = "Запись пользователя, его сообщения и медиафайлы будут навсегда удалены с сервера.")
  }

  /**
   * The same red literal repeats on every destructive label here, so changing that colour means
   * editing each occurrence.
   */
  internal var `lambda$467440962`: @Composable() RowScope.() -> Unit = {
    Text(text = "Удалить навсегда", color=Color(0xFFD93025))
  }

  internal var `lambda$557501252`: @Composable() RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal var `lambda$-1484633174`: @Composable() () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_settings), contentDescription="Настройки", tint=Dark)
  }

  internal var `lambda$-271806770`: @Composable() () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_phone), contentDescription="Аудиозвонок", tint=Blue)
  }

  /**
   * With no tint given, Icon falls back to the current LocalContentColor, unlike the explicitly
   * tinted icons around it.
   */
  internal var `lambda$-1578259036`: @Composable() () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_videocam), contentDescription="Видеозвонок")
  }

  internal var `lambda$532462767`: @Composable() () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_back), contentDescription="Назад", tint=Dark)
  }

  /**
   * Identical to the previous back icon but a separate instance, so editing one leaves the other
   * unchanged.
   */
  internal var `lambda$2006352614`: @Composable() () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_back), contentDescription="Назад", tint=Dark)
  }

  internal var `lambda$-1964875083`: @Composable() () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_close), contentDescription="Отменить изменение", tint=Dark)
  }

  internal var `lambda$-1136437612`: @Composable() () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_attach), contentDescription="Отправить фото или видео", tint=Blue)
  }

  internal var `lambda$1738859585`: @Composable() () -> Unit = {
    Text(text = "Оно исчезнет только у вас.", fontSize=18.sp)
  }

  internal var `lambda$-364764743`: @Composable() RowScope.() -> Unit = {
    Text(text = "Удалить", fontSize=18.sp, color=Color(0xFFD93025))
  }

  internal var `lambda$283828027`: @Composable() RowScope.() -> Unit = {
    Text(text = "Отмена", fontSize=18.sp)
  }

  internal var `lambda$-1743475257`: @Composable() () -> Unit = {
    Text(text = "Копировать", fontSize=18.sp)
  }

  internal var `lambda$-1105990224`: @Composable() () -> Unit = {
    Text(text = "Изменить", fontSize=18.sp)
  }

  internal var `lambda$239763983`: @Composable() () -> Unit = {
    Text(text = "Удалить", fontSize=18.sp, color=Color(0xFFD93025))
  }

  internal var `lambda$-1027012293`: @Composable() () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_back), contentDescription="Назад", tint=Color.White)
  }

  internal var `lambda$-24750630`: @Composable() () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_back), contentDescription="Назад", tint=Dark)
  }

  /**
   * The padding sits on the Text itself, so the label keeps its 16 dp side and 10 dp vertical
   * inset wherever it is placed.
   */
  internal var `lambda$1603378559`: @Composable() () -> Unit = {
    Text(
      text = "Громкость и микрофон усилены",
      fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold,
      color = Color.White,
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
    )
  }
}
