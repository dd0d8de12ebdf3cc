package com.garritec.kit

/** 렌즈 HUD에 잠깐 보이는 손짓 표시. */
object HudText {

    /** 알아들은 손짓. NOD/SHAKE는 고개 끄덕임과 젓기. */
    enum class Gesture(val word: String) {
        TAP("TAP"), FWD("NEXT"), PREV("PREV"), HOLD("HOLD"), BACK("BACK"), NOD("YES"), SHAKE("NO")
    }
}
