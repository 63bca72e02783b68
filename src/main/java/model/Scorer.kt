/*
 * Generic model contract: score one input, and report the model's name.
 */
package model

interface Scorer<I, O> {
    fun score(input: I): O

    fun modelName(): String
}
