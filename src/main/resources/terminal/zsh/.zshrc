# Runs the user's own .zshrc, from their ZDOTDIR or else HOME, as zsh would have; then points zsh back here.
ZDOTDIR=${WTFCODE_USER_ZDOTDIR:-$HOME}
[[ -f $ZDOTDIR/.zshrc ]] && source $ZDOTDIR/.zshrc
ZDOTDIR=$WTFCODE_ZSH_STARTUP
source $WTFCODE_ZSH_STARTUP/prompt.zsh
