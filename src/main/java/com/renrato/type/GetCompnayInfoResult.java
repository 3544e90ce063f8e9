/*
 * Pairs one company record with the list of its service entries; the list reference is stored and
 * returned as given.
 */
package com.renrato.type;

import java.util.List;

/*
	返回对象模型
*/
public class GetCompnayInfoResult {
	private CompanyInfo company; // 公司信息
	private List<CompanyServiceInfo> companyService; // 公司服务列表
	
	public CompanyInfo getCompany() {
		return company;
	}
	public void setCompany(CompanyInfo company) {
		this.company = company;
	}
	public List<CompanyServiceInfo> getCompanyService() {
		return companyService;
	}
	public void setCompanyService(List<CompanyServiceInfo> companyService) {
		this.companyService = companyService;
	}
	
}
