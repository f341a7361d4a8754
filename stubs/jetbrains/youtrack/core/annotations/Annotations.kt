// Stand-in for the YouTrack host: the scripting-API and scope annotations (markers only).
package jetbrains.youtrack.core.annotations

annotation class ApiClass
annotation class ApiDoc(val value: String)
annotation class ApiDocReturns(val value: String)
annotation class ApiSince(val value: String)
annotation class ApiVisualIgnore
annotation class ApiJsDocIgnore
annotation class ApiMethod(val scopes: Array<ApiScope> = [ApiScope.WORKFLOW])
annotation class ApiProperty(val name: String = "", val dbName: String = "", val access: ApiPropertyAccess = ApiPropertyAccess())
annotation class ApiPropertyAccess(val access: Access = Access.RW, val scope: ApiScope = ApiScope.WORKFLOW)

enum class Access { R, RW }
enum class ApiScope { WORKFLOW }

/** Marks a bean that lives per YouTrack instance. */
annotation class LocalScoped
