package es.valnerix.mapajovenes;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
