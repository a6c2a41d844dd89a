/*
 * Pairs a list of CANON object records with an Int-to-Int property map.
 */
package app.prirera.live.ingest

data class CanonEvents(val objects: List<CanonObject>, val props: Map<Int, Int>)
