package com.garritec.kit

/** 앱마다 '쓰는 법' 첫 장에 보일 설명. 패키지 이름의 끝 마디로 찾는다. */
object Guides {

    class Guide(val name: String, val what: String, val need: String)

    private val all = mapOf(
        "ieum" to Guide("이음",
            "톡 하고 말하면 답이 렌즈에 뜨고 소리로 읽어 줍니다.\n궁금한 것을 바라보고 앞으로 쓸면 한 장 찍어 묻습니다.",
            "휴대폰 이음과 짝짓기(처음 켜면 숫자가 뜹니다)"),
    )

    fun of(app: String): Guide? = all[app]
}
