package com.alnerio.slater.wear;

public final class BuildConfig {
}
