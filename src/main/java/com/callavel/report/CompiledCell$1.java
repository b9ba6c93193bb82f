package com.callavel.report;

/**
 * Holds no fields or methods, so it carries no state.
 */
class CompiledCell$1 {}
