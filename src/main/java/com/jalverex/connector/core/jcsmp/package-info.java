/**
 * Type uses in the Solace mapping package are non-null by default.
 */
@NullMarked
package com.jalverex.connector.core.jcsmp;

import org.jspecify.annotations.NullMarked;
