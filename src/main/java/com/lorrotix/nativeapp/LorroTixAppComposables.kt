/*
 * Keeps the app's fixed labels, icons and warning texts as composable lambdas stored in one
 * object, so each lambda is built once when the object loads and every caller reuses that same
 * instance. Two lambda types are used: RowScope receivers for content placed inside a row-scoped
 * slot, and plain no-argument composables for any other slot. Icons load drawables from R and take
 * their tint from Dark, Blue or Color.White, so icons that look alike can differ only in tint.
 */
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

internal object LorroTixAppComposables {
  /**
   * It has the same text as settingsNameLabel but is a separate value, so editing one label leaves
   * the other unchanged.
   */
  internal val onboardingNameLabel: @Composable () -> Unit = {
    Text(text = "Ваше имя")
  }

  internal val settingsNameLabel: @Composable () -> Unit = {
    Text(text = "Ваше имя")
  }

  /**
   * The RowScope receiver makes this fit only row-scoped slots, and the lambda itself uses nothing
   * from the scope.
   */
  internal val continueLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Продолжить")
  }

  internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Сохранить")
  }

  internal val userManagementLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Управление пользователями")
  }

  internal val checkUpdatesLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Проверить обновления")
  }

  /**
   * This is a plain composable, unlike the row-scoped action labels that go with it, so it fits a
   * slot that takes no receiver.
   */
  internal val deleteUserWarning: @Composable () -> Unit = {
    Text(text = "Запись пользователя, его сообщения и медиафайлы будут навсегда удалены с сервера.")
  }

  /**
   * This color literal also appears in deleteMessageLabel and deleteMenuLabel, so changing the
   * shade means editing all three.
   */
  internal val deleteUserForeverLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить навсегда", color=Color(0xFFD93025))
  }

  internal val cancelUserDeletionLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val settingsIcon: @Composable () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_settings), contentDescription="Настройки", tint=Dark)
  }

  internal val audioCallIcon: @Composable () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_phone), contentDescription="Аудиозвонок", tint=Blue)
  }

  /**
   * No tint is passed here, so Icon falls back to its default tint, unlike audioCallIcon, which
   * passes Blue.
   */
  internal val videoCallIcon: @Composable () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_videocam), contentDescription="Видеозвонок")
  }

  internal val settingsBackIcon: @Composable () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_back), contentDescription="Назад", tint=Dark)
  }

  /**
   * This icon is the same as settingsBackIcon and chatBackIcon, while mediaBackIcon draws the same
   * drawable in white.
   */
  internal val userManagementBackIcon: @Composable () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_back), contentDescription="Назад", tint=Dark)
  }

  internal val cancelEditIcon: @Composable () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_close), contentDescription="Отменить изменение", tint=Dark)
  }

  internal val attachIcon: @Composable () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_attach), contentDescription="Отправить фото или видео", tint=Blue)
  }

  /**
   * The message deletion and menu texts all set 18.sp, while the other labels keep the default
   * text size.
   */
  internal val deleteMessageWarning: @Composable () -> Unit = {
    Text(text = "Оно исчезнет только у вас.", fontSize=18.sp)
  }

  internal val deleteMessageLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить", fontSize=18.sp, color=Color(0xFFD93025))
  }

  internal val cancelMessageDeletionLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена", fontSize=18.sp)
  }

  internal val copyMenuLabel: @Composable () -> Unit = {
    Text(text = "Копировать", fontSize=18.sp)
  }

  internal val editMenuLabel: @Composable () -> Unit = {
    Text(text = "Изменить", fontSize=18.sp)
  }

  internal val deleteMenuLabel: @Composable () -> Unit = {
    Text(text = "Удалить", fontSize=18.sp, color=Color(0xFFD93025))
  }

  internal val mediaBackIcon: @Composable () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_back), contentDescription="Назад", tint=Color.White)
  }

  internal val chatBackIcon: @Composable () -> Unit = {
    Icon(painter=painterResource(id = R.drawable.ic_back), contentDescription="Назад", tint=Dark)
  }

  /**
   * The padding sits on the Text's own modifier, so the 16 by 10 dp spacing goes around the white
   * text wherever it is placed.
   */
  internal val audioBoostedNotice: @Composable () -> Unit = {
    Text(
      text = "Громкость и микрофон усилены",
      fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold,
      color = Color.White,
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
    )
  }
}
