package com.evmero.cumulusai.retrofit.model

/**
 * The news response (top headlines), with only the members the news screen reads.
 */
class NewsResponse {
    var articles: List<Article>? = null
}

class Article {
    var source: Source? = null
    var title: String? = null
    var description: String? = null
    var url: String? = null
}

class Source {
    var name: String? = null
}
