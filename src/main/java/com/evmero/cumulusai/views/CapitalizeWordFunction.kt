package com.evmero.cumulusai.views

// Upper-cases the first character of a word
private object CapitalizeWordFunction : (String) -> CharSequence {
    /**
     * Only the first character changes; the rest of the word keeps its case.
     */
    override fun invoke(word: String): CharSequence {
        return word.capitalize()
    }
}
