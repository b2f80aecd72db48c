/*
 * Declares the app's HTTP endpoints as a Retrofit interface of suspend functions. Each call must
 * run in a coroutine and returns the server's BaseBean envelope with a typed payload, such as
 * User, UserInfo, OrderSubmit, ContentItem or a Page of PagerIndex. Endpoints that change data are
 * form-encoded POSTs whose arguments become @Field values. Reads, SMS sending and order submission
 * are GETs whose arguments become @Query parameters. The interface holds no state; Retrofit builds
 * the implementation and supplies the base URL.
 */
package com.nortanix.teleprompter.utils.http

import com.nortanix.teleprompter.bean.BaseBean
import com.nortanix.teleprompter.bean.ContentItem
import com.nortanix.teleprompter.bean.OrderSubmit
import com.nortanix.teleprompter.bean.Page
import com.nortanix.teleprompter.bean.PagerIndex
import com.nortanix.teleprompter.bean.User
import com.nortanix.teleprompter.bean.UserInfo
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    /**
     * 用户登录 账号+密码
     * account 手机或邮箱
     * password 密码
     */
    @FormUrlEncoded
    @POST("/api/user/login")
    suspend fun userLogin(
        @Field("account")account:String,
        @Field("password") password:String
    ): BaseBean<User>
    /**
     * 发送验证码
     * mobile 邮箱
     */
    @GET("/api/sms/send")
    suspend fun smsSend(
        @Query ("mobile")mobile:String,
    ): BaseBean<Any>

    /**
     * 邮箱注册 账号+验证码+密码
     * account 邮箱
     * password 密码
     */
    @FormUrlEncoded
    @POST("api/user/register")
    suspend fun userRegister(
        @Field("account")account:String,
        @Field("password") password:String,
        @Field("code") code:String
    ): BaseBean<User>

    /**
     * 兑换码续期
     * code 兑换码
     */
    @FormUrlEncoded
    @POST("/api/user/use_code_renewal")
    suspend fun userUseCodeRenewal(
        @Field("code") code: String
    ): BaseBean<Any>

    /**
     * 我的
     */
    @GET("/api/user/userinfo")
    suspend fun userUserInfo(): BaseBean<UserInfo>

    /**
     * 修改密码
     * password             原密码
     * newpassword          新密码
     */
    @FormUrlEncoded
    @POST("/api/user/resetpwd")
    suspend fun userResetpwd(
        @Field("newpassword")newpassword:String,
        @Field("password") password:String,
    ): BaseBean<User>


    /**
     * 提交订单
     * product          产品
     * order_type       周期*/

    @GET("api/order/submit")
    suspend fun orderSubmit(
        @Query ("product")product:Int,
        @Query ("order_type")order_type:Int,
        @Query ("pay_type")pay_type:String,
        @Query ("mobile")mobile:String,
    ): BaseBean<OrderSubmit>

    /**
     * 内容详情
     * id         内容ID*/
    @GET("/api/content/item")
    suspend fun contentItem(
        @Query ("id")id:Int,
    ): BaseBean<ContentItem>

    /**
     * 意见反馈
     * content         反馈内容*/
    @FormUrlEncoded
    @POST("/api/feedback/add")
    suspend fun feedbackAdd(
        @Field("content")content:String,
    ): BaseBean<Any>

    /**
     * 创建文件夹
     * type             类型
     * parent_id            父 id
     * title            标题 文件夹名称
     * content          内容
     */
    @FormUrlEncoded
    @POST("/api/paper/add")
    suspend fun pagerAdd(
        @Field("title")title:String,
        @Field("content")content:String?,
        @Field("type")type:Int,
        @Field("parent_id")parent_id:Int?,
    ): BaseBean<Any>

    /**
     * 编辑列表标题内容或文件夹名称
     * id               要编辑的条目 id
     * title            标题 文件夹名称
     * content          内容
     */
    @FormUrlEncoded
    @POST("/api/paper/edit")
    suspend fun pagerEdit(
        @Field("id")id:Int,
        @Field("title")title:String,
        @Field("content")content:String?,
    ): BaseBean<Any>

    /**
     *  获取文件夹列表
     * type             类型
     * parent_id            父id
     * title            搜索列表标题
     */
    @GET("/api/paper/index")
    suspend fun pagerIndex(
        @Query("title")title:String?,
        @Query("parent_id")parent_id:Int?,
        @Query("page")page:Int?,
        @Query("type")type:Int?=null,
    ): BaseBean<Page<PagerIndex>>

    /**
     * 删除目录
     * id           要删除的条目 id
     */
    @FormUrlEncoded
    @POST("/api/paper/delete")
    suspend fun paperDelete(
        @Field("id")id:Int,
    ): BaseBean<Any>

}
