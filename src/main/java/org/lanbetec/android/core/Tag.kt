package org.lanbetec.android.core

// ---------- 领域数据模型 ----------

data class Tag(val id: String, val name: String, val count: Int)
