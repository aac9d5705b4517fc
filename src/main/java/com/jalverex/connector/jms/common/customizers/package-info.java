/**
 * Makes every unannotated type use in this package non-null unless marked Nullable.
 */
@NullMarked
package com.jalverex.connector.jms.common.customizers;

import org.jspecify.annotations.NullMarked;
