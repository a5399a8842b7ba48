package com.garbenor.waiqing.ui.report.order;

import com.garbenor.waiqing.function.FunctionConfiguration;

/**
 * Configuration of the order function ("12"). The order list registers its own filter
 * conversions (sender with approval look types, status), so the default find converter and view
 * type rules apply.
 */
public class OrderFunctionConfiguration extends FunctionConfiguration{

	public OrderFunctionConfiguration(String funId) {
		super(funId);
	}
}
