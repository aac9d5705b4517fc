@NullMarked
package com.jalverex.connector.core.customizer;

import org.jspecify.annotations.NullMarked;
