import com.ibm.bedrock.BedrockUtils

def ping(host) {
    return BedrockUtils.ping(host)
}
