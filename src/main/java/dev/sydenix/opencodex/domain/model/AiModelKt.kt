/*
 * Shared constants for the free tier's endpoint and unlock window.
 */
@file:JvmName("AiModelKt")

package dev.sydenix.opencodex.domain.model

const val OPENCODEX_FREE_API_URL = "https://free-ai-api.example"

/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms, and the L suffixes keep the product in Long.
 */
const val FREE_AI_UNLOCK_DURATION_MS = 24L * 60L * 60L * 1000L
