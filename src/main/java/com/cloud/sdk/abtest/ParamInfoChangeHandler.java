/*
 * Merges the parameters of new or updated experiments, and then the default table, against the
 * consistent table. It returns the parameter rows to write, keyed by name. A parameter first seen
 * in any experiment is not reconsidered in the default-table phase. The method mutates the
 * incoming `ExpParamData` objects, copying values and setting `needToBeDeletedInConsistent`, so
 * callers see those changes in their own maps. When several experiments carry the same parameter,
 * the later one overwrites the earlier entry in the result.
 */
package com.cloud.sdk.abtest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

class ParamInfoChangeHandler {

    /**
     * 处理参数字典表的改变,按照优先级规则,例如ConsistentParams > ExpParams > DefaultParams
     * 规则如下:
     * 第一阶段: ExpParam优先, 若现有ConsisParam,且ConsisParam的值与当前ExpParam的值不一致,则保留ConsisParam的值
     * 第二阶段: ConsisParam优先, 若现有ExpParam,正常操作; 若没有ExpParam另取DefaultParam,则保留ConsisParam的值
     *
     * @param expMetas       更新和新增的实验列表
     * @param defaultParams  默认参数字典表
     * @param consisterParams 一致性参数字典表
     * @return 发生过改变的实验参数
     */
    HashMap<String, ExpParamData> handleParamInfoChange(ArrayList<ExpMeta> expMetas,
                                                        HashMap<String, ExpParamData> defaultParams,
                                                        HashMap<String, ExpParamData> consisterParams) {
        HashMap<String, ExpParamData> changedMap = new HashMap<>();
        //记录处理过的参数
        HashSet<String> paramList = new HashSet<>();

        // 第一阶段: ExpParam优先
        for (ExpMeta exp : expMetas) {
            HashMap<String, ExpParamData> expParams = exp.params;
            for (String paramName : expParams.keySet()) {
                paramList.add(paramName);
                ExpParamData expParamData = expParams.get(paramName);
                if ((consisterParams.containsKey(paramName))) {
                    ExpParamData consisterParamData = consisterParams.get(paramName);
                    if (consisterParamData.isConsistent) {//一致性表的参数已是一致性
                        if (expParamData.isConsistent) {//新参数是一致性的
                            // Example: the consistent row "x"="A" and an existing experiment's
                            // consistent "x"="B" give a result row "x" carrying "A". If the
                            // experiment is prefetch, nothing is recorded for "x".
                            if (!consisterParamData.paramValue.equals(expParamData.paramValue) && exp.expState != 1) {
                                //如果consisterParamData在一致性表里的值与新值不相同,并且不是从无到有的Exp新参数的话,
                                //用consisterParamData的值去更新新参数.
                                changedMap.put(paramName, consisterParamData);
                            }
                        } else {//新参数不是一致性的
                            if (exp.expState != 1) {
                                //当前consisterParamData没有变化,并且不是从无到有的Exp新参数的话,将新参数存储到一致性里面去
                                changedMap.put(paramName, expParamData);
                            } else {
                                //从无到有的Exp新参数,标记为需要从一致性表中删除
                                expParamData.needToBeDeletedInConsistent = true;
                                changedMap.put(paramName, expParamData);
                            }
                        }
                    } else {//一致性表的参数不是一致性
                        if (expParamData.isConsistent) {//但是新参数是一致性的
                            //新参数沿用一致性表中的值
                            expParamData.paramValue = consisterParamData.paramValue;
                            changedMap.put(paramName, expParamData);
                        } else {//新参数也不是一致性的
                            if (exp.expState != 1) {
                                changedMap.put(paramName, expParamData);
                            } else {
                                //从无到有的Exp新参数,标记为需要从一致性表中删除
                                expParamData.needToBeDeletedInConsistent = true;
                                changedMap.put(paramName, expParamData);
                            }
                        }
                    }
                } else {//当前一致性表没有该参数
                    // Parameters unknown to the consistent table are only returned when flagged
                    // consistent and not from a prefetch experiment. Everything else is skipped.
                    if (expParamData.isConsistent) {//但是新参数是一致性的
                        if (exp.expState != 1) {
                            changedMap.put(paramName, expParamData);
                        }
                    }
                }
            }
        }

        // 第二阶段: ConsisParam优先
        if (defaultParams.size() > 0) {
            for (String paramName : defaultParams.keySet()) {
                if (!paramList.contains(paramName)) {
                    ExpParamData defaultParamData = defaultParams.get(paramName);
                    if (consisterParams.containsKey(paramName)) {
                        ExpParamData consisterParamData = consisterParams.get(paramName);
                        if (consisterParamData.isConsistent) {//一致性表的参数已是一致性
                            if (defaultParamData.isConsistent) {//新参数是一致性的
                                // There is no prefetch exemption in this phase. Default-table
                                // parameters follow the same consistency rules without regard to
                                // experiment state.
                                if (!consisterParamData.paramValue.equals(defaultParamData.paramValue)) {
                                    changedMap.put(paramName, consisterParamData);
                                }
                            } else {//新参数不是一致性的，使用新参数
                                changedMap.put(paramName, defaultParamData);
                            }
                        } else {//一致性表的参数不是一致性
                            if (defaultParamData.isConsistent) {//但是新参数是一致性的
                                //新参数沿用一致性表中的值
                                defaultParamData.paramValue = consisterParamData.paramValue;
                                changedMap.put(paramName, defaultParamData);
                            } else {//新参数也不是一致性的
                                changedMap.put(paramName, defaultParamData);
                            }
                        }
                    } else {//当前一致性表没有该参数
                        if (defaultParamData.isConsistent) {//但是新参数是一致性的
                            changedMap.put(paramName, defaultParamData);
                        }
                    }
                }
            }
        }

        ABTestLog.debug("ParamInfoHandler", "handleParamInfoChange: changedMap=[%s]", changedMap.toString());
        return changedMap;
    }
}
