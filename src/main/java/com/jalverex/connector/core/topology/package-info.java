@NullMarked
package com.jalverex.connector.core.topology;

import org.jspecify.annotations.NullMarked;
