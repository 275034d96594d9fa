package com.apptimize;

// What a rule is matched against (a view and its values); implemented by ViewInfo.
interface RuleContext {
}
